/*
 * Builds the marker for a selected service request as an Esri CIM point-symbol JSON string, ready
 * to be placed inside a renderer definition. The caller's symbol data supplies the height and both
 * offsets, which are spliced into a fixed template. The shape, colours and clipping never change.
 * The marker draws two graphics in a 59 by 44 frame: a purple callout body with a pointer, then a
 * black glyph on top of it, both clipped to the frame.
 */
package com.welvavex.data.repository.map.pelnetix.servicerequest

/**
 * Kotlin templates write each Double through toString, so a height of 35.2 becomes "size": 35.2,
 * while NaN or Infinity would give text that is not valid JSON. Width is never read here. Graphics
 * draw in list order, so the black glyph must stay after the purple fill to show. The body spans y
 * 10 to 42, with rounded corners, and the pointer runs from 24.7,10 down to 29.9,4 and back up to
 * 35.1,10. Each ring repeats its first point to close. The clip rectangle equals the frame.
 */
fun serviceRequestSelectedRenderer(symbolData: ServiceRequestRenderer.SymbolData) = """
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
        "xmax": 59,
        "ymax": 44
      },
      "markerGraphics": [
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  35.1,
                  10
                ],
                [
                  51.9,
                  10
                ],
                [
                  53.4,
                  10.3
                ],
                [
                  54.7,
                  11.2
                ],
                [
                  55.6,
                  12.5
                ],
                [
                  55.9,
                  14
                ],
                [
                  55.9,
                  38
                ],
                [
                  55.6,
                  39.5
                ],
                [
                  54.7,
                  40.8
                ],
                [
                  53.4,
                  41.7
                ],
                [
                  51.9,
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
                  24.7,
                  10
                ],
                [
                  29.9,
                  4
                ],
                [
                  35.1,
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
                  139,
                  92,
                  246,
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
                  32.8,
                  29.44
                ],
                [
                  33.54,
                  29.44
                ],
                [
                  35.26,
                  29.09
                ],
                [
                  35.69,
                  28.63
                ],
                [
                  35.83,
                  27.94
                ],
                [
                  35.69,
                  27.23
                ],
                [
                  35.28,
                  26.73
                ],
                [
                  33.58,
                  26.35
                ],
                [
                  32.8,
                  26.35
                ],
                [
                  32.8,
                  29.44
                ]
              ],
              [
                [
                  32.8,
                  20
                ],
                [
                  32.8,
                  24.38
                ],
                [
                  34.09,
                  24.38
                ],
                [
                  36.82,
                  20
                ],
                [
                  39.51,
                  20
                ],
                [
                  36.15,
                  24.98
                ],
                [
                  37.72,
                  26.2
                ],
                [
                  38.13,
                  27.05
                ],
                [
                  38.27,
                  28
                ],
                [
                  38.2,
                  28.81
                ],
                [
                  37.99,
                  29.51
                ],
                [
                  37.64,
                  30.09
                ],
                [
                  37.15,
                  30.57
                ],
                [
                  36.52,
                  30.94
                ],
                [
                  35.73,
                  31.21
                ],
                [
                  33.71,
                  31.42
                ],
                [
                  30.38,
                  31.42
                ],
                [
                  30.38,
                  20
                ],
                [
                  32.8,
                  20
                ]
              ],
              [
                [
                  25.61,
                  20.07
                ],
                [
                  26.94,
                  20.73
                ],
                [
                  27.43,
                  21.22
                ],
                [
                  27.78,
                  21.79
                ],
                [
                  27.99,
                  22.44
                ],
                [
                  28.06,
                  23.17
                ],
                [
                  27.91,
                  24.2
                ],
                [
                  27.47,
                  25.05
                ],
                [
                  25.27,
                  26.59
                ],
                [
                  23.73,
                  27.39
                ],
                [
                  23.26,
                  27.85
                ],
                [
                  23.11,
                  28.41
                ],
                [
                  23.48,
                  29.25
                ],
                [
                  24.54,
                  29.57
                ],
                [
                  25.71,
                  29.42
                ],
                [
                  27.22,
                  28.9
                ],
                [
                  28.01,
                  30.78
                ],
                [
                  26.31,
                  31.38
                ],
                [
                  24.61,
                  31.59
                ],
                [
                  23,
                  31.37
                ],
                [
                  22.34,
                  31.1
                ],
                [
                  21.77,
                  30.72
                ],
                [
                  21.32,
                  30.24
                ],
                [
                  21,
                  29.69
                ],
                [
                  20.81,
                  29.05
                ],
                [
                  20.75,
                  28.34
                ],
                [
                  21.06,
                  26.93
                ],
                [
                  21.9,
                  25.88
                ],
                [
                  23.47,
                  24.93
                ],
                [
                  24.94,
                  24.16
                ],
                [
                  25.5,
                  23.65
                ],
                [
                  25.69,
                  23.05
                ],
                [
                  25.26,
                  22.15
                ],
                [
                  24.04,
                  21.84
                ],
                [
                  22.57,
                  22.05
                ],
                [
                  20.61,
                  22.78
                ],
                [
                  20.61,
                  20.53
                ],
                [
                  22.13,
                  20.02
                ],
                [
                  23.85,
                  19.84
                ],
                [
                  25.61,
                  20.07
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
                59,
                0
              ],
              [
                59,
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
