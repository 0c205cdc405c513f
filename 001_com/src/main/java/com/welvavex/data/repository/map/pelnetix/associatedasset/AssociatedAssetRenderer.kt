/*
 * Builds a two-field unique-value renderer JSON for associated assets, keyed on status group and
 * selection. Each status uses a private SymbolData subclass whose symbol lambda calls its own
 * template function. createUniqueValueInfos emits five entries for one selection state, and
 * renderer joins both states into a single string when the object initializes.
 */
package com.welvavex.data.repository.map.pelnetix.associatedasset

import com.welvavex.data.repository.map.SymbolData

internal object AssociatedAssetRenderer {
    enum class Scale(val value: Float) {
        Default(0.4f), Selected(0.8f);

        companion object {
            /**
             * Maps a selection flag to a marker scale: true gives Selected (0.8), and false gives
             * Default (0.4).
             */
            fun fromBoolean(selected: Boolean): Scale = if (selected) Selected else Default
        }
    }

    private class NeedsAction(scale: Scale): SymbolData(scale) {
        override val symbol: () -> String = { notStartedRenderer(this) }
    }

    private class InProgress(scale: Scale): SymbolData(scale) {
        override val symbol:  () -> String = { inProgressRenderer(this) }
    }

    private class Complete(scale: Scale): SymbolData(scale) {
        override val symbol: () -> String = { completeRenderer(this) }
    }

    private class Failed(scale: Scale): SymbolData(scale) {
        override val symbol: () -> String = { failedRenderer(this) }
    }

    private fun createSymbol(symbolData: SymbolData) : String  = symbolData.symbol()

    /**
     * Any unmatched combination, such as a status outside the five listed, falls back to an
     * unselected NeedsAction symbol.
     */
    val renderer: String = """
        {
          "transparency": 0,
          "renderer": {
            "fieldDelimiter": ",",
            "uniqueValueInfos": [
              ${createUniqueValueInfos(false)},
              ${createUniqueValueInfos(true)}
            ],
            "defaultLabel": "<all other values>",
            "defaultSymbol": ${createSymbol(NeedsAction(Scale.Default))},
            "field1": "domainItemStatusGroup",
            "field2": "__selected",
            "type": "uniqueValue"
          }
        }
    """.trimIndent()

    /**
     * Joins the status and the flag with a comma to match fieldDelimiter. For example,
     * MOBILE_STARTED with true becomes "MOBILE_STARTED,true", which is matched against
     * domainItemStatusGroup and then __selected.
     */
    private fun createValue(status: String, selected: Boolean) = "$status,$selected"

    /**
     * UNKNOWN reuses the Failed symbol. The last entry has no trailing comma, so renderer can
     * place a single comma between the two calls.
     */
    private fun createUniqueValueInfos(selected: Boolean): String {
        return """
        {
          "label": "MOBILE_NOT_STARTED",
          "symbol": ${createSymbol(NeedsAction(Scale.fromBoolean(selected)))},
          "value": "${createValue("MOBILE_NOT_STARTED", selected)}"
        },
        {
          "label": "MOBILE_STARTED",
          "symbol": ${createSymbol(InProgress(Scale.fromBoolean(selected)))},
          "value": "${createValue("MOBILE_STARTED", selected)}"
        },
        {
          "label": "MOBILE_COMPLETED",
          "symbol": ${createSymbol(Complete(Scale.fromBoolean(selected)))},
          "value": "${createValue("MOBILE_COMPLETED", selected)}"
        },
        {
          "label": "MOBILE_FAILED",
          "symbol": ${createSymbol(Failed(Scale.fromBoolean(selected)))},
          "value": "${createValue("MOBILE_FAILED", selected)}"
        },
        {
          "label": "UNKNOWN",
          "symbol": ${createSymbol(Failed(Scale.fromBoolean(selected)))},
          "value": "${createValue("UNKNOWN", selected)}"
        }
    """.trimIndent()
    }
}
