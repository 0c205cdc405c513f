/*
 * Builds one unique-value renderer JSON string that chooses a marker from the string in the
 * __selected field. A value of "true" gets the Selected symbol, while "false" and any other value
 * get the Default one. Each SymbolData object derives its size and offsets from its image
 * constants. It also supplies a lambda that renders its template function with itself.
 */
package com.welvavex.data.repository.map.pelnetix.caseviolation

object CaseViolationRenderer {

    interface SymbolData {
        val width: Double
        val height: Double
        val yOffset: Double
        val xOffset: Double
        val symbol: () -> String
    }

    private object Selected : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 61.0
        const val ORIGINAL_IMAGE_HEIGHT = 39.0
        const val SCALE = 0.8F
        override val width: Double = ORIGINAL_IMAGE_WIDTH * SCALE
        override val height: Double = ORIGINAL_IMAGE_HEIGHT * SCALE
        override val yOffset: Double = height / 2
        override val xOffset: Double = 0.0
        override val symbol: () -> String = { caseViolationSelectedRenderer(Selected) }
    }

    private object Default : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 38.0
        const val ORIGINAL_IMAGE_HEIGHT = 27.0
        const val SCALE = 0.8F
        override val width: Double = ORIGINAL_IMAGE_WIDTH * SCALE
        /**
         * The Float SCALE is widened to Double in this product, so this is about 21.6 (27.0 × 0.8)
         * and yOffset is about 10.8.
         */
        override val height: Double = ORIGINAL_IMAGE_HEIGHT * SCALE
        override val yOffset: Double = height / 2
        override val xOffset: Double = 0.0
        override val symbol: () -> String = { caseViolationDefaultRenderer(Default) }
    }

    /**
     * Computed once, on first access to the object. Default appears twice because defaultSymbol
     * needs its own copy of the JSON.
     */
    val renderer: String = """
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

    private fun createSymbol(symbolData: SymbolData): String {
        return symbolData.symbol.invoke()
    }
}
