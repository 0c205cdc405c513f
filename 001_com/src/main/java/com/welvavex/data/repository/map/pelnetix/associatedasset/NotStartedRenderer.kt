/*
 * Produces the JSON text of a CIM point symbol made of one vector marker. Its frame spans 0..55 by
 * 0..70 units and holds two filled polygon graphics: an opaque teardrop ring whose lower tip sits
 * at (27.6, 4), and a black figure of nested rings drawn over it. Only three numbers change
 * between calls. They are taken from the passed symbol data and spliced into the template, while
 * every shape, color and flag stays fixed. The caller gets back a plain String, so the JSON is
 * only parsed wherever that string is handed on.
 */
package com.welvavex.data.repository.map.pelnetix.associatedasset

import com.welvavex.data.repository.map.SymbolData

/**
 * Builds the string with Kotlin string templates. symbolData.height becomes the marker size, and
 * xOffset and yOffset are written as offsetX and offsetY; no other member is read. Each value is
 * inserted in its toString form, so it must be a finite number, because NaN or Infinity would
 * produce text that is not valid JSON. The clipping path repeats the frame rectangle with
 * Intersect, so nothing outside 0..55 by 0..70 is drawn, and every vertex here already lies inside
 * it. The raw string is not trimmed, so its leading newline and indentation remain as JSON
 * whitespace.
 */
internal fun notStartedRenderer(symbolData: SymbolData) =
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
                  251,
                  173,
                  38,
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
                  28.77,
                  40.67
                ],
                [
                  28.77,
                  48.67
                ],
                [
                  26.1,
                  48.67
                ],
                [
                  26.1,
                  40.67
                ],
                [
                  28.77,
                  40.67
                ]
              ],
              [
                [
                  28.39,
                  37.05
                ],
                [
                  28.77,
                  38
                ],
                [
                  28.39,
                  38.95
                ],
                [
                  27.44,
                  39.33
                ],
                [
                  26.49,
                  38.95
                ],
                [
                  26.1,
                  38
                ],
                [
                  26.49,
                  37.05
                ],
                [
                  27.44,
                  36.67
                ],
                [
                  28.39,
                  37.05
                ]
              ],
              [
                [
                  16.74,
                  42
                ],
                [
                  27.44,
                  52.7
                ],
                [
                  38.14,
                  42
                ],
                [
                  27.44,
                  31.3
                ],
                [
                  16.74,
                  42
                ]
              ],
              [
                [
                  28.47,
                  28.83
                ],
                [
                  29.34,
                  29.4
                ],
                [
                  40.04,
                  40.1
                ],
                [
                  40.62,
                  40.98
                ],
                [
                  40.8,
                  42
                ],
                [
                  40.62,
                  43.03
                ],
                [
                  40.04,
                  43.9
                ],
                [
                  29.34,
                  54.6
                ],
                [
                  28.47,
                  55.18
                ],
                [
                  27.44,
                  55.37
                ],
                [
                  26.42,
                  55.18
                ],
                [
                  25.54,
                  54.6
                ],
                [
                  14.84,
                  43.9
                ],
                [
                  14.27,
                  43.03
                ],
                [
                  14.07,
                  42
                ],
                [
                  14.27,
                  40.98
                ],
                [
                  14.84,
                  40.1
                ],
                [
                  25.54,
                  29.4
                ],
                [
                  26.42,
                  28.83
                ],
                [
                  27.44,
                  28.63
                ],
                [
                  28.47,
                  28.83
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
