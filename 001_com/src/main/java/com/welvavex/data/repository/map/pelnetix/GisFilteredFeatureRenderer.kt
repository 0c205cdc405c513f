/*
 * Builds the JSON text of a unique-value renderer for GIS-filtered map points, choosing a marker
 * symbol by each feature's __selected attribute. gisFilteredRenderer creates three GisFiltered
 * instances, and each instance's symbol lambda calls back into gisFilteredRendererJson in this
 * file. Control therefore goes from the renderer string to GisFiltered and back to the template
 * here, which reads height and offsets from SymbolData. Only the values "true" and "false" match
 * the listed entries; any other __selected value falls back to the default symbol.
 */
package com.welvavex.data.repository.map.pelnetix

import com.welvavex.data.repository.map.SymbolData
import com.welvavex.data.repository.map.pelnetix.associatedasset.AssociatedAssetRenderer

/**
 * Evaluated once, as a top-level property, when this file's members are first used.
 * Scale.fromBoolean(true) gives Selected (0.8), and both fromBoolean(false) and Scale.Default give
 * Default (0.4). This means a feature whose __selected is false draws the same as one with any
 * other value, such as a missing one. The interpolated symbol lines start at column zero, so
 * trimIndent removes little more than the blank first and last lines; that whitespace does not
 * change the JSON.
 */
internal val gisFilteredRenderer: String =
    """
        {
          "transparency": 0,
          "renderer": {
            "fieldDelimiter": ",",
            "uniqueValueInfos": [
                 {
                  "label": "GisFiltered-Selected",
                  "symbol": ${
        GisFiltered(
            AssociatedAssetRenderer.Scale.fromBoolean(
                true
            )
        ).symbol()
    },
                  "value": "true"
                 },
                 {
                  "label": "GisFiltered-NotSelected",
                  "symbol": ${
        GisFiltered(
            AssociatedAssetRenderer.Scale.fromBoolean(
                false
            )
        ).symbol()
    },
                  "value": "false"
                 }
            ],
            "defaultLabel": "<all other values>",
            "defaultSymbol": ${
        GisFiltered(
            AssociatedAssetRenderer.Scale.Default
        ).symbol()
    },
            "field1": "__selected",
            "type": "uniqueValue"
          }
        }
    """.trimIndent()

/**
 * Fills a fixed CIMPointSymbol template in which only size, offsetX and offsetY vary, taken from
 * symbolData's height, xOffset and yOffset. The shape and its four-number fill color are the same
 * for every caller. The marker ring is drawn in a 55-by-70 frame, and the clipping path is that
 * same rectangle. With respectFrame and Intersect clipping, nothing outside the frame is drawn.
 * The ring's first and last points are equal, which closes the polygon; keep them equal if the
 * outline is edited.
 */
internal fun gisFilteredRendererJson(symbolData: SymbolData) = """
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
                  0,
                  99,
                  163,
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
    """.trimIndent()
