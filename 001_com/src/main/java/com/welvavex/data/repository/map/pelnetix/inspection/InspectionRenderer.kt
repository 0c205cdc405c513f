/*
 * Assembles a unique-value renderer as JSON text. Features whose __selected field is "true" get
 * the Selected symbol, while "false" or any other value gets the Default symbol. Each symbol's
 * JSON comes from that object's symbol lambda, which passes the object itself to a builder
 * function.
 */
package com.welvavex.data.repository.map.pelnetix.inspection

object InspectionRenderer {
    interface SymbolData {
        val width: Double
        val height: Double
        val yOffset: Double
        val xOffset: Double

        val symbol: () -> String
    }

    /**
     * This string is built once, when InspectionRenderer is first used. Default's JSON is inserted
     * twice, so a change to it affects both the "false" entry and the fallback symbol.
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

    private fun createSymbol(data: SymbolData) = data.symbol()

    private object Default : SymbolData {

        const val ORIGINAL_IMAGE_WIDTH = 51.0
        const val ORIGINAL_IMAGE_HEIGHT = 32.0
        const val SCALE = 0.8f
        override val width: Double = ORIGINAL_IMAGE_WIDTH * SCALE
        // SCALE is a Float, so 32.0 * 0.8f gives about 25.6 with float rounding, and yOffset is
        // half of that, about 12.8.
        override val height: Double = ORIGINAL_IMAGE_HEIGHT * SCALE
        override val yOffset: Double = height / 2
        override var xOffset: Double = 0.0
            private set

        override val symbol: () -> String = { inspectionDefaultRenderer(this) }
    }

    private object Selected : SymbolData {

        const val ORIGINAL_IMAGE_WIDTH = 77.0
        const val ORIGINAL_IMAGE_HEIGHT = 44.0
        const val SCALE = 0.8f
        override val width: Double = ORIGINAL_IMAGE_WIDTH * SCALE
        override val height: Double = ORIGINAL_IMAGE_HEIGHT * SCALE
        override val yOffset: Double = height / 2
        override var xOffset: Double = 0.0
            private set

        override val symbol: () -> String = { inspectionSelectedRenderer(this) }
    }
}
