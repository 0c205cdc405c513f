/*
 * Returns a CIM point symbol as JSON text, with its size and X/Y offsets taken from the given
 * symbol data and every other value fixed. The symbol is one vector marker drawn in a 79 by 44
 * frame. Its first graphic is an opaque filled rounded box with a triangular tip below it. Its
 * second graphic is an opaque black polygon of several rings, all lying inside that box. The whole
 * marker is clipped to the frame rectangle. The function keeps no state and does not parse or
 * check the text it returns.
 */
package com.welvavex.data.repository.map.pelnetix.case_

/**
 * Only height, xOffset and yOffset are read from symbolData. The height becomes the marker's size,
 * and no width is passed. Because scaleSymbolsProportionally is set, the width follows the frame's
 * 79:44 ratio: a height of 35.2 gives a width of about 35.2 × 79 / 44 = 63.2. Each call builds a
 * new string.
 */
internal fun caseSelectedRenderer(symbolData: CaseRenderer.SymbolData): String {
    // The raw string keeps every brace as written, and only the three ${...} templates are
    // replaced, using each value's text form. A NaN or infinite value would therefore leave text
    // that is not valid JSON. The first ring spans x 3.9 to 75.9 and y 10 to 42, with corners
    // rounded over 4 units. It runs from (34.7, 10) down to a tip at (39.9, 4) and back up at
    // (45.1, 10). The black rings stay within x 20.8 to 58.7 and y 19.8 to 31.6. Its small ring at
    // x 34.4 to 37.4 lies inside the ring spanning x 30.3 to 41.4 and is wound the other way, so
    // it stays unfilled. The clipping rectangle equals the frame, so the tip at y 4 is still
    // drawn.
    return """
{
  "type": "CIMPointSymbol",
  "symbolLayers": [
    {
      "type": "CIMVectorMarker",
      "enable": true,
      "anchorPointUnits": "Relative",
      "dominantSizeAxis3D": "Z",
      "size": ${symbolData.height},
      "offsetX": ${symbolData.xOffset},
      "offsetY": ${symbolData.yOffset},
      "billboardMode3D": "FaceNearPlane",
      "frame": {
        "xmin": 0,
        "ymin": 0,
        "xmax": 79,
        "ymax": 44
      },
      "markerGraphics": [
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  45.1,
                  10
                ],
                [
                  71.9,
                  10
                ],
                [
                  73.4,
                  10.3
                ],
                [
                  74.7,
                  11.2
                ],
                [
                  75.6,
                  12.5
                ],
                [
                  75.9,
                  14
                ],
                [
                  75.9,
                  38
                ],
                [
                  75.6,
                  39.5
                ],
                [
                  74.7,
                  40.8
                ],
                [
                  73.4,
                  41.7
                ],
                [
                  71.9,
                  42
                ],
                [
                  7.9,
                  42
                ],
                [
                  6.4,
                  41.7
                ],
                [
                  5.1,
                  40.8
                ],
                [
                  4.2,
                  39.5
                ],
                [
                  3.9,
                  38
                ],
                [
                  3.9,
                  14
                ],
                [
                  4.2,
                  12.5
                ],
                [
                  5.1,
                  11.2
                ],
                [
                  6.4,
                  10.3
                ],
                [
                  7.9,
                  10
                ],
                [
                  34.7,
                  10
                ],
                [
                  39.9,
                  4
                ],
                [
                  45.1,
                  10
                ]
              ]
            ]
          },
          "symbol": {
            "type": "CIMPolygonSymbol",
            "symbolLayers": [
              {
                "type": "CIMSolidFill",
                "enable": true,
                "color": [
                  251,
                  191,
                  36,
                  255
                ]
              }
            ],
            "angleAlignment": "Map"
          }
        },
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  35.9,
                  29.7
                ],
                [
                  36.1,
                  28.9
                ],
                [
                  37.4,
                  24.8
                ],
                [
                  34.4,
                  24.8
                ],
                [
                  35.9,
                  29.7
                ]
              ],
              [
                [
                  58.7,
                  20
                ],
                [
                  58.7,
                  22
                ],
                [
                  54.6,
                  22
                ],
                [
                  54.6,
                  24.9
                ],
                [
                  58.4,
                  24.9
                ],
                [
                  58.4,
                  26.9
                ],
                [
                  54.6,
                  26.9
                ],
                [
                  54.6,
                  29.4
                ],
                [
                  58.7,
                  29.4
                ],
                [
                  58.7,
                  31.4
                ],
                [
                  52.1,
                  31.4
                ],
                [
                  52.1,
                  20
                ],
                [
                  58.7,
                  20
                ]
              ],
              [
                [
                  32.9,
                  20
                ],
                [
                  33.8,
                  22.7
                ],
                [
                  37.9,
                  22.7
                ],
                [
                  38.8,
                  20
                ],
                [
                  41.4,
                  20
                ],
                [
                  37.3,
                  31.5
                ],
                [
                  34.4,
                  31.5
                ],
                [
                  30.3,
                  20
                ],
                [
                  32.9,
                  20
                ]
              ],
              [
                [
                  47.4,
                  20.1
                ],
                [
                  48.7,
                  20.7
                ],
                [
                  49.5,
                  21.8
                ],
                [
                  49.8,
                  23.2
                ],
                [
                  49.2,
                  25.1
                ],
                [
                  47,
                  26.6
                ],
                [
                  45.5,
                  27.4
                ],
                [
                  45,
                  27.9
                ],
                [
                  44.9,
                  28.4
                ],
                [
                  45.2,
                  29.3
                ],
                [
                  46.3,
                  29.6
                ],
                [
                  47.5,
                  29.4
                ],
                [
                  49,
                  28.9
                ],
                [
                  49.8,
                  30.8
                ],
                [
                  48.1,
                  31.4
                ],
                [
                  46.4,
                  31.6
                ],
                [
                  44.7,
                  31.4
                ],
                [
                  43.5,
                  30.7
                ],
                [
                  42.8,
                  29.7
                ],
                [
                  42.5,
                  28.3
                ],
                [
                  42.8,
                  26.9
                ],
                [
                  43.6,
                  25.9
                ],
                [
                  45.2,
                  24.9
                ],
                [
                  46.7,
                  24.2
                ],
                [
                  47.2,
                  23.6
                ],
                [
                  47.4,
                  23.1
                ],
                [
                  47,
                  22.1
                ],
                [
                  45.8,
                  21.8
                ],
                [
                  44.3,
                  22.1
                ],
                [
                  42.4,
                  22.8
                ],
                [
                  42.4,
                  20.5
                ],
                [
                  43.9,
                  20
                ],
                [
                  45.6,
                  19.8
                ],
                [
                  47.4,
                  20.1
                ]
              ],
              [
                [
                  29.1,
                  20.4
                ],
                [
                  29.1,
                  22.5
                ],
                [
                  26.2,
                  21.9
                ],
                [
                  24.9,
                  22.1
                ],
                [
                  24,
                  22.8
                ],
                [
                  23.5,
                  24
                ],
                [
                  23.3,
                  25.7
                ],
                [
                  23.5,
                  27.3
                ],
                [
                  24.1,
                  28.5
                ],
                [
                  25,
                  29.3
                ],
                [
                  26.2,
                  29.6
                ],
                [
                  27.4,
                  29.3
                ],
                [
                  28.7,
                  28.8
                ],
                [
                  29.5,
                  30.8
                ],
                [
                  27.8,
                  31.4
                ],
                [
                  26.2,
                  31.6
                ],
                [
                  24.6,
                  31.4
                ],
                [
                  23.3,
                  30.9
                ],
                [
                  22.2,
                  30
                ],
                [
                  21.5,
                  28.8
                ],
                [
                  20.8,
                  25.7
                ],
                [
                  21.1,
                  23.2
                ],
                [
                  22.1,
                  21.4
                ],
                [
                  23.7,
                  20.2
                ],
                [
                  25.9,
                  19.8
                ],
                [
                  29.1,
                  20.4
                ]
              ]
            ]
          },
          "symbol": {
            "type": "CIMPolygonSymbol",
            "symbolLayers": [
              {
                "type": "CIMSolidFill",
                "enable": true,
                "color": [
                  0,
                  0,
                  0,
                  255
                ]
              }
            ],
            "angleAlignment": "Map"
          }
        }
      ],
      "scaleSymbolsProportionally": true,
      "respectFrame": true,
      "clippingPath": {
        "type": "CIMClippingPath",
        "clippingType": "Intersect",
        "path": {
          "rings": [
            [
              [
                0,
                0
              ],
              [
                79,
                0
              ],
              [
                79,
                44
              ],
              [
                0,
                44
              ],
              [
                0,
                0
              ]
            ]
          ]
        }
      }
    }
  ],
  "animations": []
}
"""
}
