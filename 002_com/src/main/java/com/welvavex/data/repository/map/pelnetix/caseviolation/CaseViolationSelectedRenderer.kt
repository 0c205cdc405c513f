/*
 * Produces the selected case-violation marker as a CIM point symbol JSON string, filled in from a
 * CaseViolationRenderer.SymbolData. CaseViolationRenderer reaches it through the Selected object's
 * symbol lambda and uses it for features whose __selected field is "true". It keeps the layout of
 * the default marker: a box, a black glyph and a pointer triangle in the box's color. The frame is
 * larger, 61 by 39, the same figures as Selected's ORIGINAL_IMAGE_WIDTH and ORIGINAL_IMAGE_HEIGHT.
 * Only size, offsetX and offsetY are interpolated; the rest is fixed text. The result must remain
 * one valid JSON object because it is spliced into the renderer string.
 */
package com.welvavex.data.repository.map.pelnetix.caseviolation

/**
 * Fills size from symbolData.height and offsets from xOffset and yOffset. With Selected, height is
 * 39.0 × 0.8, about 31.2, and offsetY is about 15.6, so this marker draws larger than the default
 * one at about 21.6. The box runs from y 6.5 to 38.5 and x 0 to 61, with 4-unit corner arcs. The
 * black glyph spans x 16 to about 44; its first ring sits inside its fourth and is cut out as a
 * hole. The triangle's apex is at (30.5, 0.5), half of 61, below the box. The clip rectangle
 * equals the frame, and all points lie within it.
 */
fun caseViolationSelectedRenderer(symbolData: CaseViolationRenderer.SymbolData) = """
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
        "xmax": 61,
        "ymax": 39
      },
      "markerGraphics": [
        {
          "type": "CIMMarkerGraphic",
          "geometry": {
            "rings": [
              [
                [
                  57,
                  6.5
                ],
                [
                  58.5,
                  6.8
                ],
                [
                  59.8,
                  7.7
                ],
                [
                  60.7,
                  9
                ],
                [
                  61,
                  10.5
                ],
                [
                  61,
                  34.5
                ],
                [
                  60.7,
                  36
                ],
                [
                  59.8,
                  37.3
                ],
                [
                  58.5,
                  38.2
                ],
                [
                  57,
                  38.5
                ],
                [
                  4,
                  38.5
                ],
                [
                  2.5,
                  38.2
                ],
                [
                  1.2,
                  37.3
                ],
                [
                  0.3,
                  36
                ],
                [
                  0,
                  34.5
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
                  57,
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
                  37.3,
                  18.62
                ],
                [
                  36.4,
                  19.34
                ],
                [
                  35.85,
                  20.55
                ],
                [
                  35.67,
                  22.23
                ],
                [
                  35.86,
                  23.9
                ],
                [
                  36.41,
                  25.11
                ],
                [
                  37.32,
                  25.84
                ],
                [
                  38.59,
                  26.09
                ],
                [
                  39.85,
                  25.84
                ],
                [
                  40.75,
                  25.12
                ],
                [
                  41.29,
                  23.92
                ],
                [
                  41.47,
                  22.23
                ],
                [
                  41.29,
                  20.54
                ],
                [
                  40.74,
                  19.34
                ],
                [
                  39.84,
                  18.62
                ],
                [
                  38.57,
                  18.38
                ],
                [
                  37.3,
                  18.62
                ]
              ],
              [
                [
                  30.52,
                  16.5
                ],
                [
                  30.52,
                  27.92
                ],
                [
                  28.09,
                  27.92
                ],
                [
                  28.09,
                  16.5
                ],
                [
                  30.52,
                  16.5
                ]
              ],
              [
                [
                  22.52,
                  16.5
                ],
                [
                  26.4,
                  27.92
                ],
                [
                  23.95,
                  27.92
                ],
                [
                  21.79,
                  21.13
                ],
                [
                  21.2,
                  18.61
                ],
                [
                  20.96,
                  19.72
                ],
                [
                  20.59,
                  21.13
                ],
                [
                  18.45,
                  27.92
                ],
                [
                  16,
                  27.92
                ],
                [
                  19.88,
                  16.5
                ],
                [
                  22.52,
                  16.5
                ]
              ],
              [
                [
                  40.89,
                  16.72
                ],
                [
                  42.6,
                  17.87
                ],
                [
                  43.22,
                  18.71
                ],
                [
                  43.66,
                  19.72
                ],
                [
                  43.92,
                  20.89
                ],
                [
                  44.01,
                  22.23
                ],
                [
                  43.92,
                  23.57
                ],
                [
                  43.66,
                  24.74
                ],
                [
                  43.22,
                  25.75
                ],
                [
                  42.61,
                  26.59
                ],
                [
                  41.84,
                  27.25
                ],
                [
                  40.91,
                  27.72
                ],
                [
                  39.82,
                  28.01
                ],
                [
                  38.59,
                  28.1
                ],
                [
                  37.35,
                  28.01
                ],
                [
                  36.26,
                  27.72
                ],
                [
                  35.32,
                  27.25
                ],
                [
                  34.54,
                  26.59
                ],
                [
                  33.92,
                  25.76
                ],
                [
                  33.48,
                  24.76
                ],
                [
                  33.22,
                  23.58
                ],
                [
                  33.13,
                  22.24
                ],
                [
                  33.22,
                  20.9
                ],
                [
                  33.48,
                  19.72
                ],
                [
                  33.92,
                  18.71
                ],
                [
                  34.54,
                  17.87
                ],
                [
                  35.32,
                  17.2
                ],
                [
                  36.25,
                  16.72
                ],
                [
                  37.33,
                  16.44
                ],
                [
                  38.57,
                  16.34
                ],
                [
                  40.89,
                  16.72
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
                  35.7,
                  6.5
                ],
                [
                  25.3,
                  6.5
                ],
                [
                  30.5,
                  0.5
                ],
                [
                  35.7,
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
                61,
                0
              ],
              [
                61,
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
