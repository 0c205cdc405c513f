/*
 * Reads and writes integer attribute values as Long, from JSON, text, map and barcode input, and
 * returns FAIL or null when a value can't be read.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Integer fields (and user fields) hold their value as a Long.
 */
open class TypeInteger : BaseAbstractType() {
    override fun valid(value: Any?): Boolean {
        return value == null || value is Long
    }

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        if (jsonValue is JsonPrimitive) {
            // The JSON value is tried first as a whole number, then as a decimal cut toward zero
            // (3.9 gives 3), then as text with its commas removed ("1,234" gives 1234).
            jsonValue.longOrNull?.let { return it }
            jsonValue.doubleOrNull?.let { return it.toLong() }
            jsonValue.contentOrNull?.replace(",", "")?.toLongOrNull()?.let { return it }
        }
        // An object, an array, or a primitive that none of the three steps could read yields FAIL.
        return FAIL
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return try {
            strVal.toLong()
        } catch (e: NumberFormatException) {
            // The text "null" gives null without writing to the error log.
            if (strVal != "null") {
                errorLog("Cannot convert '$strVal' to Long ", e)
            }
            null
        }
    }

    override fun getEsriValue(attributeDefinition: AttributeDefinitionData, value: Any): Any? {
        // Double and Float values are cut toward zero, and any other type yields FAIL.
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Double -> value.toLong()
            is Float -> value.toLong()
            else -> FAIL
        }
    }

    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        return try {
            // Null input gives null without an exception.
            strVal?.toLong()
        } catch (e: NumberFormatException) {
            errorLog("Cannot convert '$strVal' to Long")
            null
        }
    }

    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        // The stored value must be a Number, which valid ensures for a Long.
        return JsonPrimitive((customFieldData.value as Number).toLong())
    }
}
