/*
 * Assembles a unique-value renderer JSON that chooses a marker symbol by the string form of the
 * __selected field. It uses Default for "false" and for every unmatched or null value, and
 * Selected for "true". The renderer string is built once, when the object initialises, by calling
 * the Default lambda twice and the Selected lambda once.
 */
package com.welvavex.data.repository.map.pelnetix.casetask

object CaseTaskRenderer {

    interface SymbolData {
        val width: Double
        val height: Double
        val yOffset: Double
        val xOffset: Double
        val symbol: () -> String
    }

    private object Default : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 47.0
        const val ORIGINAL_IMAGE_HEIGHT = 27.0
        const val SCALE = 0.8F

        override val width = ORIGINAL_IMAGE_WIDTH * SCALE

        override val height
            = ORIGINAL_IMAGE_HEIGHT * SCALE

        /**
         * Relies on height being declared above it; if the order were swapped, this would read
         * height before it is set and get 0.0. For Default, 27.0 * 0.8F gives about 21.6, because
         * the Float widens to a Double slightly above 0.8, so yOffset is about 10.8.
         */
        override val yOffset
            = this.height / 2
        override var xOffset = 0.0
            private set

        override val symbol: () -> String = { caseTaskDefaultRenderer(this) }
    }

    private object Selected : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 74.0
        const val ORIGINAL_IMAGE_HEIGHT = 39.0
        const val SCALE = 0.8F

        override val width = ORIGINAL_IMAGE_WIDTH * SCALE

        override val height
            = ORIGINAL_IMAGE_HEIGHT * SCALE

        /**
         * For Selected, 39.0 * 0.8F gives about 31.2, so yOffset is about 15.6; width is 74.0 *
         * 0.8F, about 59.2.
         */
        override val yOffset
            = this.height / 2
        override var xOffset = 0.0
            private set

        override val symbol: () -> String = { caseTaskSelectedRenderer(this) }
    }

    /**
     * trimIndent runs after the symbol strings have been inserted. Their lines start at column 0,
     * so the common indent is 0 and only the blank first and last lines are removed. The JSON
     * stays valid because whitespace does not matter to it.
     */
    val renderer =
        """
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
