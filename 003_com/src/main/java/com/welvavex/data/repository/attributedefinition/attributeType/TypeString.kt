/*
 * Handles string-valued attributes. It checks values, reads them from JSON, barcode scans and
 * string fields, and turns them back into JSON, Esri values, display text and quoted literals. The
 * JSON reader and the barcode reader feed stored values, and the display text those values give
 * drives sorting for columns chosen for alphanumeric order.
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
    companion object {
        private const val serialVersionUID = 4787860977819243583L
    }

     /**
     * Validate if the value is:
     * null value => valid
     * not null and instance of [String] => valid
     * otherwise return false
     *
     * @param value string value
     * @return validation value
     */
    override fun valid(value: Any?): Boolean {
        return value == null || (value is String)
    }

    @Throws(Exception::class)
    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        return when (jsonValue) {
            is JsonPrimitive -> {
                // String primitives give their raw content. Other primitives give their JSON text,
                // so the number 42 becomes "42". Arrays and objects return FAIL.
                if (jsonValue.isString)
                    jsonValue.contentOrNull
                else
                    jsonValue.toString()
            }

            else -> BaseAbstractType.FAIL
        }
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return strVal
    }

    override fun getEsriValue(attributeDefinition: AttributeDefinitionData, value: Any): Any? {
        return value.toString()
    }

    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        var strValue = strVal
        // Scans longer than the field's maximum are cut to fit. With a length of 10, a
        // 14-character scan keeps its first 10 characters. A null scan passes through unchanged.
        if (strValue != null && strValue.length > attributeDefinition.length) {
            info("Scanned data was longer than field max length, trimming: max: " + attributeDefinition.length + " [" + strValue + "]")
            strValue = strValue.substring(0, attributeDefinition.length.toInt())
        }
        return strValue
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return value?.toString()
    }

    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        // An empty string value gives no JSON element at all. Any other value is sent as its
        // string form.
        return if (customFieldData.value == "") {
            null
        } else JsonPrimitive(customFieldData.value.toString())
    }

    open fun _serializableToJavascriptLiteral(value: Any?): String {
        // Wraps the escaped text in double quotes so it can be used as a quoted literal.
        return "\"" + value?.toString().escape() + "\""
    }

    override fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        // Fields of up to 50 characters count as single-line, so 50 gives true and 51 gives false.
        return attributeDefinition.length <= 50
    }

    override fun getComparator(lhsAttributeDefinition: AttributeDefinitionData, rhsAttributeDefinition: AttributeDefinitionData): Comparator<Any?> {
        // Only the left-hand definition's column name decides which comparator is used. Both sides
        // are then compared by their basic display strings.
        return if (shouldUseAlphanumericSort(lhsAttributeDefinition.columnName)) {
            Comparator<Any?> { lhs, rhs ->
                val lhsString = getBasicDisplayString(lhsAttributeDefinition, lhs)
                val rhsString = getBasicDisplayString(rhsAttributeDefinition, rhs)
                compareAlphanumeric(lhsString, rhsString)
            }
        } else {
            super.getComparator(lhsAttributeDefinition, rhsAttributeDefinition)
        }
    }
}
