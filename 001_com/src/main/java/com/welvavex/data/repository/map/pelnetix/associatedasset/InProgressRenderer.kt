/*
 * Returns a CIM point-symbol JSON document built from a fixed template, with only three numbers
 * taken from `symbolData`: `height` becomes the marker `size`, and `xOffset` and `yOffset` become
 * its offsets. The vector marker draws three opaque filled graphics inside a 55 by 70 frame. First
 * comes the pin body in RGBA 37,42,46,255. Then come five white polygons forming a broken ring
 * around the point (41, 42), and last a white check-mark polygon. A clipping rectangle equal to
 * the frame keeps drawing inside 0..55 by 0..70; today's geometry spans only 3..51.9 by 4..68, so
 * it cuts nothing.
 */
package com.welvavex.data.repository.map.pelnetix.associatedasset

import com.welvavex.data.repository.map.SymbolData

// CIM point symbol JSON: a dark pin marker with a white progress ring and check mark.
internal fun inProgressRenderer(
    symbolData: SymbolData,
): String {
    // The raw string is returned without `trimIndent`, so it starts with a newline, and JSON
    // allows that whitespace. The three `${}` templates insert each value's `toString()` unquoted
    // and unescaped, so each value must print as a valid JSON number. For example, a height of 40
    // and offsets of 0 and 12 yield `"size": 40`, `"offsetX": 0` and `"offsetY": 12`. Every
    // coordinate is in frame units, and each ring repeats its first vertex as its last to close
    // the polygon. Keep that closure when editing any ring; in the pin body, (27.4, 68) is both
    // the first and last point.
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
        "xmax": 55,
        "ymax": 70
      },
      "markerGraphics": [
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  27.4,
                  68
                ],
                [
                  32.2,
                  67.5
                ],
                [
                  36.8,
                  66.1
                ],
                [
                  41,
                  63.9
                ],
                [
                  44.7,
                  60.8
                ],
                [
                  47.8,
                  57.1
                ],
                [
                  50,
                  52.9
                ],
                [
                  51.4,
                  48.3
                ],
                [
                  51.9,
                  43.6
                ],
                [
                  51.4,
                  38.8
                ],
                [
                  50.6,
                  35
                ],
                [
                  49.1,
                  31.1
                ],
                [
                  47,
                  26.9
                ],
                [
                  44.3,
                  22.5
                ],
                [
                  36.8,
                  13.1
                ],
                [
                  27.6,
                  4
                ],
                [
                  19.5,
                  11.9
                ],
                [
                  12.6,
                  20.2
                ],
                [
                  7.6,
                  27.9
                ],
                [
                  4.6,
                  34.9
                ],
                [
                  3.4,
                  39.2
                ],
                [
                  3,
                  43.6
                ],
                [
                  3.5,
                  48.3
                ],
                [
                  4.9,
                  52.9
                ],
                [
                  7.1,
                  57.1
                ],
                [
                  10.2,
                  60.8
                ],
                [
                  13.9,
                  63.9
                ],
                [
                  18.1,
                  66.1
                ],
                [
                  22.7,
                  67.5
                ],
                [
                  27.4,
                  68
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
                  37,
                  42,
                  46,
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
                  23.29,
                  51.83
                ],
                [
                  26.07,
                  52.57
                ],
                [
                  26.07,
                  55.27
                ],
                [
                  22.27,
                  54.3
                ],
                [
                  18.97,
                  52.33
                ],
                [
                  20.87,
                  50.4
                ],
                [
                  23.29,
                  51.83
                ]
              ],
              [
                [
                  16.84,
                  43.33
                ],
                [
                  17.57,
                  46.12
                ],
                [
                  19,
                  48.53
                ],
                [
                  17.1,
                  50.43
                ],
                [
                  15.12,
                  47.13
                ],
                [
                  14.14,
                  43.33
                ],
                [
                  16.84,
                  43.33
                ]
              ],
              [
                [
                  19,
                  35.47
                ],
                [
                  17.57,
                  37.88
                ],
                [
                  16.84,
                  40.67
                ],
                [
                  14.14,
                  40.67
                ],
                [
                  15.12,
                  36.87
                ],
                [
                  17.1,
                  33.57
                ],
                [
                  19,
                  35.47
                ]
              ],
              [
                [
                  28.74,
                  28.73
                ],
                [
                  31.17,
                  29.19
                ],
                [
                  33.41,
                  30.05
                ],
                [
                  35.45,
                  31.32
                ],
                [
                  37.29,
                  33
                ],
                [
                  38.81,
                  34.98
                ],
                [
                  39.9,
                  37.13
                ],
                [
                  40.55,
                  39.48
                ],
                [
                  40.77,
                  42
                ],
                [
                  40.54,
                  44.53
                ],
                [
                  39.84,
                  46.9
                ],
                [
                  38.73,
                  49.07
                ],
                [
                  37.27,
                  50.98
                ],
                [
                  35.5,
                  52.6
                ],
                [
                  33.45,
                  53.88
                ],
                [
                  31.18,
                  54.79
                ],
                [
                  28.74,
                  55.27
                ],
                [
                  28.74,
                  52.57
                ],
                [
                  30.64,
                  52.16
                ],
                [
                  32.39,
                  51.45
                ],
                [
                  33.97,
                  50.42
                ],
                [
                  35.4,
                  49.08
                ],
                [
                  36.58,
                  47.52
                ],
                [
                  37.43,
                  45.82
                ],
                [
                  37.93,
                  43.98
                ],
                [
                  38.1,
                  42
                ],
                [
                  37.93,
                  40.02
                ],
                [
                  37.43,
                  38.18
                ],
                [
                  36.58,
                  36.48
                ],
                [
                  35.4,
                  34.92
                ],
                [
                  33.97,
                  33.58
                ],
                [
                  32.39,
                  32.55
                ],
                [
                  30.64,
                  31.84
                ],
                [
                  28.74,
                  31.43
                ],
                [
                  28.74,
                  28.73
                ]
              ],
              [
                [
                  26.07,
                  31.43
                ],
                [
                  23.3,
                  32.17
                ],
                [
                  20.9,
                  33.6
                ],
                [
                  18.97,
                  31.67
                ],
                [
                  22.27,
                  29.7
                ],
                [
                  26.07,
                  28.73
                ],
                [
                  26.07,
                  31.43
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
                  255,
                  255,
                  255,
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
                  34.5,
                  45.43
                ],
                [
                  32.64,
                  47.33
                ],
                [
                  25.07,
                  39.77
                ],
                [
                  21.3,
                  43.53
                ],
                [
                  19.44,
                  41.67
                ],
                [
                  25.07,
                  36
                ],
                [
                  34.5,
                  45.43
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
                  255,
                  255,
                  255,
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
                55,
                0
              ],
              [
                55,
                70
              ],
              [
                0,
                70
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
