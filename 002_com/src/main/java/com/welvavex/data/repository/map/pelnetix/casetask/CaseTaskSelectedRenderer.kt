/*
 * Builds the JSON text of a CIM point symbol for a case-task marker in its selected state.
 * CaseTaskRenderer's Selected object calls it through its symbol lambda, passing itself. It has
 * the same layer structure as the default symbol but uses a larger frame and larger geometry, and
 * only the size and the offsets vary with the argument.
 */
package com.welvavex.data.repository.map.pelnetix.casetask

/**
 * Interpolates symbolData's height, xOffset and yOffset as Kotlin Double strings. For Selected
 * this gives a size of about 31.2, an offsetY of about 15.6 and an offsetX of 0.0; NaN or infinite
 * values would not produce JSON numbers. The frame and the clipping rectangle span 0–74 by 0–39,
 * which matches Selected's ORIGINAL_IMAGE constants. The three filled graphics are a rounded body
 * from x 0.5 to 73.5 and y 6.5 to 38.5, a black multi-ring shape between y 16.3 and 28.1, and a
 * triangle below the body with its apex at (37, 0.5), where 37 is 74 / 2.
 */
fun caseTaskSelectedRenderer(
    symbolData: CaseTaskRenderer.SymbolData
): String =
    """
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
        "xmax": 74,
        "ymax": 39
      },
      "markerGraphics": [
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  69.5,
                  6.5
                ],
                [
                  71,
                  6.8
                ],
                [
                  72.3,
                  7.7
                ],
                [
                  73.2,
                  9
                ],
                [
                  73.5,
                  10.5
                ],
                [
                  73.5,
                  34.5
                ],
                [
                  73.2,
                  36
                ],
                [
                  72.3,
                  37.3
                ],
                [
                  71,
                  38.2
                ],
                [
                  69.5,
                  38.5
                ],
                [
                  4.5,
                  38.5
                ],
                [
                  3,
                  38.2
                ],
                [
                  1.7,
                  37.3
                ],
                [
                  0.8,
                  36
                ],
                [
                  0.5,
                  34.5
                ],
                [
                  0.5,
                  10.5
                ],
                [
                  0.8,
                  9
                ],
                [
                  1.7,
                  7.7
                ],
                [
                  3,
                  6.8
                ],
                [
                  4.5,
                  6.5
                ],
                [
                  69.5,
                  6.5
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
                  52,
                  211,
                  153,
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
                  31.5,
                  26.2
                ],
                [
                  31.7,
                  25.4
                ],
                [
                  33,
                  21.3
                ],
                [
                  30.1,
                  21.3
                ],
                [
                  31.5,
                  26.2
                ]
              ],
              [
                [
                  50.2,
                  16.5
                ],
                [
                  50.2,
                  20.6
                ],
                [
                  51.3,
                  21.3
                ],
                [
                  54.3,
                  16.5
                ],
                [
                  57,
                  16.5
                ],
                [
                  53,
                  22.9
                ],
                [
                  57,
                  27.9
                ],
                [
                  54.3,
                  27.9
                ],
                [
                  51.2,
                  24
                ],
                [
                  50.2,
                  22.7
                ],
                [
                  50.2,
                  27.9
                ],
                [
                  47.8,
                  27.9
                ],
                [
                  47.8,
                  16.5
                ],
                [
                  50.2,
                  16.5
                ]
              ],
              [
                [
                  28.6,
                  16.5
                ],
                [
                  29.5,
                  19.2
                ],
                [
                  33.6,
                  19.2
                ],
                [
                  34.4,
                  16.5
                ],
                [
                  37.1,
                  16.5
                ],
                [
                  33,
                  28
                ],
                [
                  30,
                  28
                ],
                [
                  26,
                  16.5
                ],
                [
                  28.6,
                  16.5
                ]
              ],
              [
                [
                  22.3,
                  16.5
                ],
                [
                  22.3,
                  25.9
                ],
                [
                  25.4,
                  25.9
                ],
                [
                  25.4,
                  27.9
                ],
                [
                  16.8,
                  27.9
                ],
                [
                  16.8,
                  25.9
                ],
                [
                  19.9,
                  25.9
                ],
                [
                  19.9,
                  16.5
                ],
                [
                  22.3,
                  16.5
                ]
              ],
              [
                [
                  43,
                  16.6
                ],
                [
                  44.4,
                  17.2
                ],
                [
                  45.2,
                  18.3
                ],
                [
                  45.5,
                  19.7
                ],
                [
                  44.9,
                  21.6
                ],
                [
                  44.1,
                  22.3
                ],
                [
                  42.7,
                  23.1
                ],
                [
                  41.2,
                  23.9
                ],
                [
                  40.7,
                  24.4
                ],
                [
                  40.5,
                  24.9
                ],
                [
                  40.9,
                  25.8
                ],
                [
                  42,
                  26.1
                ],
                [
                  43.1,
                  25.9
                ],
                [
                  44.7,
                  25.4
                ],
                [
                  45.4,
                  27.3
                ],
                [
                  43.7,
                  27.9
                ],
                [
                  42,
                  28.1
                ],
                [
                  40.4,
                  27.9
                ],
                [
                  39.2,
                  27.2
                ],
                [
                  38.4,
                  26.2
                ],
                [
                  38.2,
                  24.8
                ],
                [
                  38.5,
                  23.4
                ],
                [
                  39.3,
                  22.4
                ],
                [
                  40.9,
                  21.4
                ],
                [
                  42.4,
                  20.7
                ],
                [
                  42.9,
                  20.1
                ],
                [
                  43.1,
                  19.6
                ],
                [
                  42.7,
                  18.6
                ],
                [
                  41.5,
                  18.3
                ],
                [
                  40,
                  18.6
                ],
                [
                  38,
                  19.3
                ],
                [
                  38,
                  17
                ],
                [
                  39.6,
                  16.5
                ],
                [
                  41.3,
                  16.3
                ],
                [
                  43,
                  16.6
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
        },
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  42.2,
                  6.5
                ],
                [
                  31.8,
                  6.5
                ],
                [
                  37,
                  0.5
                ],
                [
                  42.2,
                  6.5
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
                  52,
                  211,
                  153,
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
                74,
                0
              ],
              [
                74,
                39
              ],
              [
                0,
                39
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
