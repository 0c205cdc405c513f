/*
 * Handles plain-text attributes. It accepts only String or null as values, reads values from JSON
 * primitives, trims scanned barcode text to the definition's length and renders values for display
 * and as quoted JavaScript literals. The class is open, so subclasses can reuse the literal
 * escaping through _serializableToJavascriptLiteral.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.kmp.util.info
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal open class TypeString : BaseAbstractType() {
    override fun valid(value: Any?): Boolean {
        return (value == null) || (value is String)
    }

    @Throws(Exception::class)
    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        if (jsonValue is JsonPrimitive) {
            // String primitives give their raw content, and numbers and booleans give their JSON
            // text, so 42 becomes "42". JsonNull is also a JsonPrimitive with isString false, so
            // if it reaches this point it becomes the text null.
            return if (jsonValue.isString) {
                jsonValue.contentOrNull
            } else {
                jsonValue.toString()
            }
        } else {
            // Objects and arrays cannot be read as text, so the FAIL marker is returned.
            return FAIL
        }
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return strVal
    }

    override fun getEsriValue(attributeDefinition: AttributeDefinitionData, value: Any): Any? {
        return value.toString()
    }

    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        // For example, with a length of 5 a scan of "ABCDEFG" is cut to "ABCDE". Null input and
        // input that already fits are returned unchanged.
        return if ((strVal != null) && (strVal.length > attributeDefinition.length)) {
            info("Scanned data was longer than field max length, trimming: max: " + attributeDefinition.length + " [" + strVal + "]")
            strVal.substring(0, attributeDefinition.length.toInt())
        } else {
            strVal
        }
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return value?.toString()
    }

    override fun _toUnescapedValue(customFieldData: CustomFieldData): Any? {
        return customFieldData.value
    }

    override fun _toJavascriptLiteral(customFieldData: CustomFieldData): String {
        return _serializableToJavascriptLiteral(customFieldData.value)
    }

    fun _serializableToJavascriptLiteral(value: Any?): String {
        // Kotlin's toString on a null value gives the text null, so a null value becomes the
        // quoted literal "null".
        return "\"${escapeJavascriptString(value.toString())}\""
    }

    private fun escapeJavascriptString(text: String): String {
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\'' -> sb.append("\\'")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '<' -> sb.append("\\u003C")
                '>' -> sb.append("\\u003E")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> if (c < ' ') {
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else {
                    sb.append(c)
                }
            }
        }
        return sb.toString()
    }

    override fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        // A length of 50 or less counts as single-line, and 51 or more as multi-line.
        return attributeDefinition.length <= 50
    }

    companion object {
        private val serialVersionUID: Long = 4787860977819243583L
    }
}
