/*
 * Produces the unselected case-violation marker as a CIM point symbol JSON string, filled in from
 * a CaseViolationRenderer.SymbolData. CaseViolationRenderer reaches it through the Default
 * object's symbol lambda and splices the result into its unique-value renderer JSON, so the text
 * must remain one valid JSON object. Only size, offsetX and offsetY come from the data; the frame,
 * shapes and colors are fixed. The drawing sits in a 38 by 27 frame, the same figures as Default's
 * ORIGINAL_IMAGE_WIDTH and ORIGINAL_IMAGE_HEIGHT, but Default derives its values from those
 * constants and never reads this frame. The raw string is returned without trimIndent, and JSON
 * parsing ignores the leading newline and indentation this leaves.
 */
package com.welvavex.data.repository.map.pelnetix.caseviolation

/**
 * Interpolates three values: size takes symbolData.height, offsetX takes xOffset and offsetY takes
 * yOffset. With Default, height is 27.0 × 0.8, about 21.6, and the frame is scaled proportionally
 * to it; offsetY is half of that, about 10.8. Three graphics are drawn in order, each over the one
 * before. The first is a box from y 6.5 to 26.5 with 4-unit corner arcs. The second is a black
 * glyph of four rings, and its first ring lies inside the fourth so it is cut out as a hole. The
 * third is a triangle in the box's color below the box, with its apex at (19, 0.5), the frame's
 * horizontal centre. The clip rectangle equals the frame, and every point lies inside it.
 */
fun caseViolationDefaultRenderer(symbolData: CaseViolationRenderer.SymbolData) = """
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
        "xmax": 38,
        "ymax": 27
      },
      "markerGraphics": [
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  34,
                  6.5
                ],
                [
                  35.5,
                  6.8
                ],
                [
                  36.8,
                  7.7
                ],
                [
                  37.7,
                  9
                ],
                [
                  38,
                  10.5
                ],
                [
                  38,
                  22.5
                ],
                [
                  37.7,
                  24
                ],
                [
                  36.8,
                  25.3
                ],
                [
                  35.5,
                  26.2
                ],
                [
                  34,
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
                  34,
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
                  249,
                  115,
                  22,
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
                  24.1,
                  13.09
                ],
                [
                  23.42,
                  13.63
                ],
                [
                  23.02,
                  14.54
                ],
                [
                  22.88,
                  15.79
                ],
                [
                  23.02,
                  17.05
                ],
                [
                  23.43,
                  17.96
                ],
                [
                  24.11,
                  18.51
                ],
                [
                  25.06,
                  18.69
                ],
                [
                  26.01,
                  18.51
                ],
                [
                  26.69,
                  17.97
                ],
                [
                  27.09,
                  17.06
                ],
                [
                  27.23,
                  15.79
                ],
                [
                  27.09,
                  14.53
                ],
                [
                  26.68,
                  13.63
                ],
                [
                  26,
                  13.09
                ],
                [
                  25.05,
                  12.91
                ],
                [
                  24.1,
                  13.09
                ]
              ],
              [
                [
                  18.95,
                  11.5
                ],
                [
                  18.95,
                  20.07
                ],
                [
                  17.13,
                  20.07
                ],
                [
                  17.13,
                  11.5
                ],
                [
                  18.95,
                  11.5
                ]
              ],
              [
                [
                  12.89,
                  11.5
                ],
                [
                  15.8,
                  20.07
                ],
                [
                  13.96,
                  20.07
                ],
                [
                  12.34,
                  14.97
                ],
                [
                  11.9,
                  13.08
                ],
                [
                  11.72,
                  13.91
                ],
                [
                  11.45,
                  14.97
                ],
                [
                  9.83,
                  20.07
                ],
                [
                  8,
                  20.07
                ],
                [
                  10.91,
                  11.5
                ],
                [
                  12.89,
                  11.5
                ]
              ],
              [
                [
                  25.05,
                  11.38
                ],
                [
                  25.98,
                  11.45
                ],
                [
                  26.79,
                  11.67
                ],
                [
                  27.49,
                  12.03
                ],
                [
                  28.08,
                  12.53
                ],
                [
                  28.54,
                  13.16
                ],
                [
                  28.87,
                  13.91
                ],
                [
                  29.06,
                  14.79
                ],
                [
                  29.13,
                  15.79
                ],
                [
                  29.07,
                  16.8
                ],
                [
                  28.87,
                  17.68
                ],
                [
                  28.54,
                  18.43
                ],
                [
                  28.08,
                  19.06
                ],
                [
                  27.5,
                  19.56
                ],
                [
                  26.81,
                  19.92
                ],
                [
                  25.99,
                  20.13
                ],
                [
                  25.06,
                  20.2
                ],
                [
                  24.13,
                  20.13
                ],
                [
                  23.32,
                  19.92
                ],
                [
                  22.62,
                  19.57
                ],
                [
                  22.03,
                  19.07
                ],
                [
                  21.57,
                  18.44
                ],
                [
                  21.24,
                  17.69
                ],
                [
                  21.04,
                  16.81
                ],
                [
                  20.97,
                  15.81
                ],
                [
                  21.04,
                  14.8
                ],
                [
                  21.24,
                  13.92
                ],
                [
                  21.57,
                  13.16
                ],
                [
                  22.03,
                  12.53
                ],
                [
                  22.61,
                  12.03
                ],
                [
                  23.31,
                  11.67
                ],
                [
                  24.13,
                  11.45
                ],
                [
                  25.05,
                  11.38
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
                  24.2,
                  6.5
                ],
                [
                  13.8,
                  6.5
                ],
                [
                  19,
                  0.5
                ],
                [
                  24.2,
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
                  249,
                  115,
                  22,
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
                38,
                0
              ],
              [
                38,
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
