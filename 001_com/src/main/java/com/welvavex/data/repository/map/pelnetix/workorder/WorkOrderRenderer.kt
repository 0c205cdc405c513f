/*
 * Supplies a unique-value renderer JSON for work orders that picks one of two marker symbols from
 * the "__selected" attribute. Each private object holds one symbol's scaled size and offsets, plus
 * a lambda that turns those numbers into CIM symbol JSON. Both symbols are inlined into the
 * renderer string when the object first initializes.
 */
package com.welvavex.data.repository.map.pelnetix.workorder

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object WorkOrderRenderer {
    /**
     * Numbers read by the symbol builders; symbol returns the finished symbol JSON built from this
     * same data.
     */
    interface SymbolData {
        val width: Double
        val height: Double
        val yOffset: Double
        val xOffset: Double
        val symbol: () -> String
    }

    /**
     * Unselected marker: a 44 by 32 image scaled by 0.8, about 35.2 by 25.6, lifted by about 12.8.
     */
    private object Default : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 44.0
        const val ORIGINAL_IMAGE_HEIGHT = 32.0
        /**
         * Multiplying a Double by this Float widens 0.8f to 0.800000011920929, so the results
         * carry tails such as 25.60000038…, and those digits reach the JSON text.
         */
        const val SCALE = 0.8f

        override val width = ORIGINAL_IMAGE_WIDTH * SCALE
        override val height = ORIGINAL_IMAGE_HEIGHT * SCALE
        /**
         * Properties initialize in declaration order, so this must stay below height; placed above
         * it, it would read 0.0.
         */
        override val yOffset = height / 2
        /**
         * Only this object may assign it, and it never does, so it stays 0.0.
         */
        override var xOffset = 0.0
            private set
        /**
         * Here this is the Default object; the JSON is rebuilt on every invocation, not cached.
         */
        override val symbol = { workOrderDefaultRenderer(this) }
    }

    /**
     * Selected marker: a 68 by 44 image scaled to about 54.4 by 35.2, lifted by about 17.6.
     */
    private object Selected : SymbolData {
        const val ORIGINAL_IMAGE_WIDTH = 68.0
        const val ORIGINAL_IMAGE_HEIGHT = 44.0
        const val SCALE = 0.8f

        override val width = ORIGINAL_IMAGE_WIDTH * SCALE
        override val height = ORIGINAL_IMAGE_HEIGHT * SCALE
        override val yOffset = height / 2
        override var xOffset = 0.0
            private set
        override val symbol = { workOrderSelectedRenderer(this) }
    }

    /**
     * Built once at object initialization. "false" maps to Default and "true" to Selected. Any
     * other value, including an unset attribute, falls to defaultSymbol, which is Default again,
     * so Default's JSON is generated twice.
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

    /**
     * Calls the lambda directly, so each call produces a fresh string.
     */
    private fun createSymbol(symbolData: SymbolData): String {
        return symbolData.symbol.invoke()
    }
}
