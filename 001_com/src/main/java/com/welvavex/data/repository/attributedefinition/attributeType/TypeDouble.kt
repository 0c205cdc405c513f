/*
 * Converts numeric attribute values from JSON, Esri objects, barcode text and strings into Double,
 * and back out for display, JavaScript and unescaped use. Inbound methods return
 * BaseAbstractType.FAIL for types they cannot handle and null for text they cannot parse, apart
 * from getValue, which can throw. valid accepts only a Double or null.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

open class TypeDouble : BaseAbstractType() {

    override fun valid(value: Any?): Boolean {
        return value == null || value is Double
    }

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any {
        if (jsonValue is JsonPrimitive) {
            return when {
                // Whole numbers also parse as double here, so 42 becomes 42.0 in this first
                // branch.
                jsonValue.doubleOrNull != null -> jsonValue.double
                jsonValue.intOrNull != null -> jsonValue.int.toDouble()
                jsonValue.longOrNull != null -> jsonValue.long.toDouble()
                jsonValue.contentOrNull != null -> {
                    val str = jsonValue.content
                    str.toDouble()
                }
                else -> BaseAbstractType.FAIL
            }
        }
        return BaseAbstractType.FAIL
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return try {
            strVal.toDouble()
        } catch (e: NumberFormatException) {
            // The literal text "null" returns null without a log entry.
            if ("null" != strVal) {
                errorLog("Cannot convert '$strVal' to Double ", e)
            }
            null
        }
    }

    override fun getEsriValue(attributeDefinition: AttributeDefinitionData, value: Any): Any? {
        var result: Any? = BaseAbstractType.FAIL
        // Each numeric kind is widened to Double, so Int 7 gives 7.0; other types, such as String,
        // stay FAIL.
        if (value is Double) {
            result = value
        } else if (value is Float) {
            result = (value as Number).toFloat().toDouble()
        } else if (value is Long) {
            result = (value as Number).toLong().toDouble()
        } else if (value is Int) {
            result = (value as Number).toInt().toDouble()
        } else if (value is Short) {
            result = (value as Number).toShort().toDouble()
        }
        return result
    }

    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        var result: Double? = null
        try {
            // Null input gives null; text that cannot be parsed is logged and also gives null.
            result = strVal?.toDouble()
        } catch (e: NumberFormatException) {
            errorLog("Cannot convert '$strVal' to Double")
        }
        return result
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String {
        // Int 3 shows as "3.0", and any type other than Int or Double, Long included, shows as
        // empty text.
        return when (value) {
            null -> ""
            is Int -> {
                (value as Int).toDouble().toString()
            }
            is Double -> {
                (value as Double).toString()
            }
            else -> {
                ""
            }
        }
    }

    override fun _toUnescapedValue(customFieldData: CustomFieldData): Any {
        // An Int goes through its string form, so 5 becomes 5.0. Any value that is neither a
        // Double nor an Int must be a String holding a number.
        return customFieldData.value!!.let {
            (it as? Double) ?: (it as? Int)?.toString()?.toDouble() ?: (it as String).toDouble()
        }
    }

    override fun _toJavascriptLiteral(customFieldData: CustomFieldData): String {
        // Uses the raw value's toString, so Int 5 gives "5" while a Double gives "5.0".
        return customFieldData.value.toString()
    }

    fun getDoubleFromString(text: String): Double? {
        var value: Double? = null
        // Empty text returns null without a warning; other text that cannot be parsed logs a
        // warning and returns null.
        if (text.isNotEmpty()) {
            try {
                value = text.toDouble()
            } catch (e: NumberFormatException) {
                warn("Field cannot parse '$text' as type ")
            }
        }
        return value
    }
}
