package com.welvavex.data.repository.attributedefinition.attributeType

/**
 * Well-known keys used in ChoiceWithInput.valuesMap.
 */
object ChoiceWithInputValuesMapKeys {
    /**
     * Map keys compare exactly, so lookups must use this casing.
     */
    const val STOCK = "STOCK"
    const val SPLITTABLE = "SPLITTABLE"
}
