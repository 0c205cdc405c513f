/*
 * Handles a plain text attribute. It reads the value from JSON, raw strings and scanned barcodes,
 * and writes it back as a JSON string primitive or a quoted literal. The value is kept as a String
 * or null, which valid enforces. The field's length decides both barcode truncation and whether
 * the field counts as single line.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.util.escape
import com.welvavex.kmp.util.info
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

open class TypeString : BaseAbstractType() {

    override fun valid(value: Any?): Boolean {
        return value == null || value is String
    }

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        return if (jsonValue is JsonPrimitive) {
            // Quoted JSON strings give their unquoted content, while numbers and booleans keep
            // their literal text, e.g. 42 becomes "42".
            if (jsonValue.isString)
                jsonValue.contentOrNull
            else jsonValue.toString()
        } else {
            // Arrays and objects are rejected by returning the shared FAIL marker.
            FAIL
        }
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return strVal
    }

    override fun getEsriValue(attributeDefinition: AttributeDefinitionData, value: Any): Any? {
        return value.toString()
    }

    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        var stringData = strVal

        // truncate scanned barcode data if it exceeds the field's max length
        if (stringData != null && stringData.length > attributeDefinition.length) {
            info("Scanned data was longer than field max length, trimming: max: " + attributeDefinition.length + " [" + stringData + "]")
            // E.g. with a length of 10, a 14-character scan keeps its first 10 characters. Shorter
            // or null input passes through unchanged.
            stringData = stringData.substring(0, attributeDefinition.length.toInt())
        }

        return stringData
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return value?.toString()
    }

    /**
     * An empty string produces no element at all rather than an empty JSON string.
     */
    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? = if (customFieldData.getValue() == "") null else JsonPrimitive(customFieldData.getValue().toString())
    fun _serializableToJavascriptLiteral(value: Any?): String {
        // Escapes the text and wraps it in double quotes to form a string literal.
        return "\"${value?.toString().escape()}\""
    }

    override fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        // A length of 50 counts as single line; 51 and above does not.
        return attributeDefinition.length <= 50
    }

    companion object {
        private const val serialVersionUID = 4787860977819243583L
    }
}
