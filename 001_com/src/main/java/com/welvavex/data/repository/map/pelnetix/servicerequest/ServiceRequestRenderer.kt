/*
 * Builds a JSON unique-value renderer for service-request map symbols, choosing between two symbol
 * variants by the "__selected" field. Each variant is a SymbolData object whose symbol lambda
 * passes its own sizes to a render function, and createSymbol splices the returned string into the
 * template.
 */
package com.welvavex.data.repository.map.pelnetix.servicerequest

object ServiceRequestRenderer {

    /**
     * The sizes are the image size scaled by SCALE, for example width 31.0 × 0.8 ≈ 24.8 and height
     * 26.0 × 0.8 = 20.8, giving a yOffset of 10.4.
     */
    private object Default : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 31.0
        const val ORIGINAL_IMAGE_HEIGHT = 26.0
        const val SCALE = 0.8f
        override val width: Double = ORIGINAL_IMAGE_WIDTH * SCALE
        override val height: Double = ORIGINAL_IMAGE_HEIGHT * SCALE
        override val yOffset: Double = height / 2
        override val xOffset: Double = 0.0
        override val symbol = { serviceRequestDefaultRenderer(this) }
    }

    /**
     * The larger selected image scales to about 47.2 × 35.2, with a yOffset of 17.6.
     */
    private object Selected : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 59.0
        const val ORIGINAL_IMAGE_HEIGHT = 44.0
        const val SCALE = 0.8f
        override val width: Double = ORIGINAL_IMAGE_WIDTH * SCALE
        override val height: Double = ORIGINAL_IMAGE_HEIGHT * SCALE
        override val yOffset: Double = height / 2
        override val xOffset: Double = 0.0
        override val symbol: () -> String = { serviceRequestSelectedRenderer(this) }
    }

    interface SymbolData {
        val width: Double
        val height: Double
        val yOffset: Double
        val xOffset: Double
        val symbol: () -> String
    }

    /**
     * Built once, when the object is first used. Default's symbol is rendered twice, and any
     * "__selected" value other than "true" or "false" falls back to defaultSymbol.
     */
    val renderer = """
        {
          "transparency": 0,
          "renderer": {
            "fieldDelimiter": ", ",
            "uniqueValueInfos": [
              {
                "label": "Default",
                "symbol": ${createSymbol(Default)},
                "value": "false"
              },
              {
                "label": "Selected",
                "symbol": ${createSymbol(Selected)},
                "value": "true"
              }
            ],
            "defaultLabel": "<all other values>",
            "defaultSymbol": ${createSymbol(Default)},
            "field1": "__selected",
            "type": "uniqueValue"
          }
        }
    """.trimIndent()

    private fun createSymbol(symbolData: SymbolData) = symbolData.symbol.invoke()
}
