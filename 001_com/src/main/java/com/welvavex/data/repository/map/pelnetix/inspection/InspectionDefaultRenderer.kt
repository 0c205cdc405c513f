/*
 * Returns a CIM point symbol as JSON text, filling in the marker size and X/Y offsets from the
 * given symbol data. The marker is drawn in a 51 by 32 frame as two graphics: an opaque filled
 * rounded box with a triangular tip under it, and an opaque black multi-ring polygon inside that
 * box. Both are clipped to the frame rectangle. Nothing is cached, so each call yields a fresh
 * string.
 */
package com.welvavex.data.repository.map.pelnetix.inspection

/**
 * Reads height, xOffset and yOffset, and ignores width. The drawn width follows the frame's 51:32
 * ratio because scaleSymbolsProportionally is set. For example, InspectionRenderer's Default
 * passes a height of about 25.6 (32 × 0.8), so the 51-wide frame comes out about 40.8 wide. That
 * matches Default's own width field.
 */
fun inspectionDefaultRenderer(symbolData: InspectionRenderer.SymbolData): String {
    // Only the three ${...} templates inside the raw string are substituted. A NaN or infinite
    // value would leave invalid JSON. The first ring is a box from x 3 to 48 and y 10 to 30, with
    // corners rounded over 4 units. Between x 20.3 and 30.7 a triangle reaches down to (25.5, 4),
    // which is the frame's horizontal centre. The black rings stay within x 12.08 to 39.09 and y
    // 14.88 to 23.69. The ring at x 34.99 to 37.26 sits inside the ring spanning x 33.17 to 39.09
    // and is wound the opposite way, so it stays unfilled.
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
        "xmax": 51,
        "ymax": 32
      },
      "markerGraphics": [
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  30.7,
                  10
                ],
                [
                  44,
                  10
                ],
                [
                  45.5,
                  10.3
                ],
                [
                  46.8,
                  11.2
                ],
                [
                  47.7,
                  12.5
                ],
                [
                  48,
                  14
                ],
                [
                  48,
                  26
                ],
                [
                  47.7,
                  27.5
                ],
                [
                  46.8,
                  28.8
                ],
                [
                  45.5,
                  29.7
                ],
                [
                  44,
                  30
                ],
                [
                  7,
                  30
                ],
                [
                  5.5,
                  29.7
                ],
                [
                  4.2,
                  28.8
                ],
                [
                  3.3,
                  27.5
                ],
                [
                  3,
                  26
                ],
                [
                  3,
                  14
                ],
                [
                  3.3,
                  12.5
                ],
                [
                  4.2,
                  11.2
                ],
                [
                  5.5,
                  10.3
                ],
                [
                  7,
                  10
                ],
                [
                  20.3,
                  10
                ],
                [
                  25.5,
                  4
                ],
                [
                  30.7,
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
                  219,
                  39,
                  119,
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
                  34.99,
                  22.08
                ],
                [
                  35.81,
                  22.08
                ],
                [
                  36.9,
                  21.77
                ],
                [
                  37.26,
                  20.83
                ],
                [
                  37.15,
                  20.27
                ],
                [
                  36.84,
                  19.86
                ],
                [
                  35.59,
                  19.54
                ],
                [
                  34.99,
                  19.54
                ],
                [
                  34.99,
                  22.08
                ]
              ],
              [
                [
                  34.99,
                  15
                ],
                [
                  34.99,
                  18.05
                ],
                [
                  35.77,
                  18.05
                ],
                [
                  37.18,
                  18.23
                ],
                [
                  38.22,
                  18.78
                ],
                [
                  38.87,
                  19.67
                ],
                [
                  39.09,
                  20.89
                ],
                [
                  38.89,
                  22.06
                ],
                [
                  38.28,
                  22.89
                ],
                [
                  37.28,
                  23.4
                ],
                [
                  35.91,
                  23.57
                ],
                [
                  33.17,
                  23.57
                ],
                [
                  33.17,
                  15
                ],
                [
                  34.99,
                  15
                ]
              ],
              [
                [
                  17.92,
                  15
                ],
                [
                  17.92,
                  19.03
                ],
                [
                  17.81,
                  21.48
                ],
                [
                  17.87,
                  21.48
                ],
                [
                  21.59,
                  15
                ],
                [
                  23.9,
                  15
                ],
                [
                  23.9,
                  23.57
                ],
                [
                  22.27,
                  23.57
                ],
                [
                  22.27,
                  19.51
                ],
                [
                  22.35,
                  17.15
                ],
                [
                  22.31,
                  17.15
                ],
                [
                  18.59,
                  23.57
                ],
                [
                  16.3,
                  23.57
                ],
                [
                  16.3,
                  15
                ],
                [
                  17.92,
                  15
                ]
              ],
              [
                [
                  13.89,
                  15
                ],
                [
                  13.89,
                  23.57
                ],
                [
                  12.08,
                  23.57
                ],
                [
                  12.08,
                  15
                ],
                [
                  13.89,
                  15
                ]
              ],
              [
                [
                  29.54,
                  15.05
                ],
                [
                  30.53,
                  15.55
                ],
                [
                  31.16,
                  16.34
                ],
                [
                  31.37,
                  17.38
                ],
                [
                  31.26,
                  18.15
                ],
                [
                  30.92,
                  18.79
                ],
                [
                  29.28,
                  19.95
                ],
                [
                  28.12,
                  20.54
                ],
                [
                  27.77,
                  20.89
                ],
                [
                  27.66,
                  21.31
                ],
                [
                  27.94,
                  21.94
                ],
                [
                  28.73,
                  22.18
                ],
                [
                  29.61,
                  22.07
                ],
                [
                  30.74,
                  21.67
                ],
                [
                  31.33,
                  23.09
                ],
                [
                  30.06,
                  23.53
                ],
                [
                  28.79,
                  23.69
                ],
                [
                  27.57,
                  23.53
                ],
                [
                  26.65,
                  23.04
                ],
                [
                  26.08,
                  22.27
                ],
                [
                  25.88,
                  21.25
                ],
                [
                  26.12,
                  20.2
                ],
                [
                  26.75,
                  19.41
                ],
                [
                  27.92,
                  18.7
                ],
                [
                  29.03,
                  18.12
                ],
                [
                  29.45,
                  17.74
                ],
                [
                  29.59,
                  17.29
                ],
                [
                  29.27,
                  16.61
                ],
                [
                  28.35,
                  16.38
                ],
                [
                  27.25,
                  16.54
                ],
                [
                  25.79,
                  17.09
                ],
                [
                  25.79,
                  15.4
                ],
                [
                  26.92,
                  15.01
                ],
                [
                  28.21,
                  14.88
                ],
                [
                  29.54,
                  15.05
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
                51,
                0
              ],
              [
                51,
                32
              ],
              [
                0,
                32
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
