/*
 * Builds the JSON text of a CIM point symbol for a case-task marker in its default, unselected
 * state. CaseTaskRenderer's Default object calls it through its symbol lambda, passing itself as
 * the SymbolData. Only the marker size and the two offsets come from that argument; the frame, the
 * geometry, the colours and the clipping path are fixed in the template.
 */
package com.welvavex.data.repository.map.pelnetix.casetask

/**
 * Reads only height, xOffset and yOffset from symbolData and interpolates each Double with its
 * Kotlin toString. For Default that gives a size of about 21.6, an offsetY of about 10.8 and an
 * offsetX of 0.0; a NaN or an infinite value would print as a word and would not be a JSON number.
 * The frame spans 0–47 by 0–27, the same numbers as Default's ORIGINAL_IMAGE constants, and the
 * clipping path is that same rectangle. There are three graphics, each filled with an RGBA colour:
 * a rounded body from y 6.5 to 26.5, a black multi-ring shape inside it between y 11.4 and 20.2,
 * and a triangle below the body whose apex (23.5, 0.5) sits at 47 / 2.
 */
fun caseTaskDefaultRenderer(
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
        "xmax": 47,
        "ymax": 27
      },
      "markerGraphics": [
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  43,
                  6.5
                ],
                [
                  44.5,
                  6.8
                ],
                [
                  45.8,
                  7.7
                ],
                [
                  46.7,
                  9
                ],
                [
                  47,
                  10.5
                ],
                [
                  47,
                  22.5
                ],
                [
                  46.7,
                  24
                ],
                [
                  45.8,
                  25.3
                ],
                [
                  44.5,
                  26.2
                ],
                [
                  43,
                  26.5
                ],
                [
                  4,
                  26.5
                ],
                [
                  2.5,
                  26.2
                ],
                [
                  1.2,
                  25.3
                ],
                [
                  0.3,
                  24
                ],
                [
                  0,
                  22.5
                ],
                [
                  0,
                  10.5
                ],
                [
                  0.3,
                  9
                ],
                [
                  1.2,
                  7.7
                ],
                [
                  2.5,
                  6.8
                ],
                [
                  4,
                  6.5
                ],
                [
                  43,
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
                  19.3,
                  18.8
                ],
                [
                  19.5,
                  18.2
                ],
                [
                  20.5,
                  15.1
                ],
                [
                  18.2,
                  15.1
                ],
                [
                  19.3,
                  18.8
                ]
              ],
              [
                [
                  33.5,
                  11.5
                ],
                [
                  33.5,
                  14.6
                ],
                [
                  34.3,
                  15.1
                ],
                [
                  36.5,
                  11.5
                ],
                [
                  38.6,
                  11.5
                ],
                [
                  35.6,
                  16.3
                ],
                [
                  38.5,
                  20.1
                ],
                [
                  36.5,
                  20.1
                ],
                [
                  34.2,
                  17.2
                ],
                [
                  33.5,
                  16.1
                ],
                [
                  33.5,
                  20.1
                ],
                [
                  31.7,
                  20.1
                ],
                [
                  31.7,
                  11.5
                ],
                [
                  33.5,
                  11.5
                ]
              ],
              [
                [
                  17.2,
                  11.5
                ],
                [
                  17.8,
                  13.5
                ],
                [
                  20.9,
                  13.5
                ],
                [
                  21.5,
                  11.5
                ],
                [
                  23.5,
                  11.5
                ],
                [
                  20.4,
                  20.1
                ],
                [
                  18.2,
                  20.1
                ],
                [
                  15.2,
                  11.5
                ],
                [
                  17.2,
                  11.5
                ]
              ],
              [
                [
                  12.4,
                  11.5
                ],
                [
                  12.4,
                  18.6
                ],
                [
                  14.7,
                  18.6
                ],
                [
                  14.7,
                  20.1
                ],
                [
                  8.2,
                  20.1
                ],
                [
                  8.2,
                  18.6
                ],
                [
                  10.6,
                  18.6
                ],
                [
                  10.6,
                  11.5
                ],
                [
                  12.4,
                  11.5
                ]
              ],
              [
                [
                  28,
                  11.5
                ],
                [
                  29,
                  12.1
                ],
                [
                  29.7,
                  12.8
                ],
                [
                  29.9,
                  13.9
                ],
                [
                  29.8,
                  14.7
                ],
                [
                  29.4,
                  15.3
                ],
                [
                  28.8,
                  15.9
                ],
                [
                  27.8,
                  16.4
                ],
                [
                  26.6,
                  17
                ],
                [
                  26.3,
                  17.4
                ],
                [
                  26.2,
                  17.8
                ],
                [
                  26.4,
                  18.4
                ],
                [
                  27.2,
                  18.7
                ],
                [
                  28.1,
                  18.6
                ],
                [
                  29.2,
                  18.2
                ],
                [
                  29.8,
                  19.6
                ],
                [
                  28.6,
                  20
                ],
                [
                  27.3,
                  20.2
                ],
                [
                  26.1,
                  20
                ],
                [
                  25.2,
                  19.5
                ],
                [
                  24.6,
                  18.8
                ],
                [
                  24.4,
                  17.8
                ],
                [
                  24.6,
                  16.7
                ],
                [
                  25.2,
                  15.9
                ],
                [
                  26.4,
                  15.2
                ],
                [
                  27.5,
                  14.6
                ],
                [
                  27.9,
                  14.2
                ],
                [
                  28.1,
                  13.8
                ],
                [
                  27.8,
                  13.1
                ],
                [
                  26.9,
                  12.9
                ],
                [
                  25.8,
                  13
                ],
                [
                  24.3,
                  13.6
                ],
                [
                  24.3,
                  11.9
                ],
                [
                  25.4,
                  11.5
                ],
                [
                  26.7,
                  11.4
                ],
                [
                  28,
                  11.5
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
                  28.7,
                  6.5
                ],
                [
                  18.3,
                  6.5
                ],
                [
                  23.5,
                  0.5
                ],
                [
                  28.7,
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
                47,
                0
              ],
              [
                47,
                27
              ],
              [
                0,
                27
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
