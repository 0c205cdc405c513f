/*
 * Builds, once, the JSON of a unique-value renderer that picks a case symbol from the text of the
 * "__selected" field. "true" gets the Selected symbol, and "false" or any other value gets the
 * Default one. Each symbol's JSON comes from the lambda stored on its SymbolData object, called
 * through createSymbol while renderer is initialized.
 */
package com.welvavex.data.repository.map.pelnetix.case_

internal object CaseRenderer {
    private object Default : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 53.0
        const val ORIGINAL_IMAGE_HEIGHT = 32.0
        const val SCALE = 0.8f
        override val width = ORIGINAL_IMAGE_WIDTH * SCALE
        override val height = ORIGINAL_IMAGE_HEIGHT * SCALE
        /**
         * Raises the symbol by half its height. Because SCALE is a Float, the product is a Double
         * near 25.6 (32 × 0.8f), not exactly 25.6, so yOffset is about 12.8.
         */
        override val yOffset = height / 2
        override var xOffset = 0.0
        override val symbol: () -> String = { caseDefaultRenderer(this) }
    }

    private object Selected : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 79.0
        const val ORIGINAL_IMAGE_HEIGHT = 44.0
        const val SCALE = 0.8f
        override val width = ORIGINAL_IMAGE_WIDTH * SCALE
        override val height = ORIGINAL_IMAGE_HEIGHT * SCALE
        override val yOffset = height / 2
        override var xOffset = 0.0
        override val symbol: () -> String = { caseSelectedRenderer(this) }
    }

    interface SymbolData {
        val width: Double
        val height: Double
        val yOffset: Double
        val xOffset: Double
        val symbol: () -> String
    }

    /**
     * This is evaluated once, during object initialization, and Default's symbol lambda runs twice
     * here. Later writes to xOffset do not change this string.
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

    private fun createSymbol(symbolData: SymbolData) = symbolData.symbol()
}
