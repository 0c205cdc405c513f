/*
 * Handles double attributes, where only Double or null is valid. JSON, Esri, string and barcode
 * input are each turned into a Double, with FAIL or null marking input that cannot be read.
 * Display and JSON output convert the stored number back out.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.kmp.util.errorLog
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

    @Throws(Exception::class)
    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any {
        if (jsonValue is JsonPrimitive) {
            if (jsonValue.doubleOrNull != null) {
                return jsonValue.double
            } else if (jsonValue.intOrNull != null) {
                return jsonValue.int.toDouble()
            } else if (jsonValue.longOrNull != null) {
                return jsonValue.long.toDouble()
            } else if (jsonValue.contentOrNull != null) {
                // A string primitive has its commas removed first, so "1,234.5" becomes 1234.5;
                // text that still isn't a number throws NumberFormatException out of getValue.
                val s: String = jsonValue.content.replace(",", "")
                return s.toDouble()
            }
        }
        // Non-primitive elements end here, as does JSON null, whose content is null.
        return FAIL
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return try {
            // Commas are not stripped here, unlike getValue, so "1,234" is logged and gives null.
            strVal.toDouble()
        } catch (e: NumberFormatException) {
            if(strVal != "null") {
                // the literal "null" stands for a missing value and is not logged
                errorLog("Cannot convert '$strVal' to Double ", e)
            }
            return null
        }
    }



    override fun getEsriValue(attributeDefinition: AttributeDefinitionData,value: Any): Any? {
        // Float, Long, Int and Short are widened to Double; any other type, such as a String or
        // Byte, returns FAIL.
        var retVal: Any = FAIL
        if (value is Double) {
            retVal = value
        } else if (value is Float) {
            retVal = value.toDouble()
        } else if (value is Long) {
            retVal = value.toDouble()
        } else if (value is Int) {
            retVal = value.toDouble()
        } else if (value is Short) {
            retVal = value.toDouble()
        }
        return retVal
    }

    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        return try {
            // A null barcode string gives null without logging.
            strVal?.toDouble()
        } catch (e: NumberFormatException) {
            errorLog("Cannot convert '$strVal' to Double")
            null
        }
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String {
        // An Int shows with a decimal part, so 5 gives "5.0"; a Long or any other non-Double value
        // shows as an empty string.
        return if (value == null) {
            ""
        } else if(value is Int) {
            (value as? Int)!!.toDouble().toString()
        } else {
            val dbl = (value as? Double?)
            if(dbl != null) {
                dbl.toString()
            } else {
                ""
            }
        }
    }

    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement?{
        // The value must be a Number; null or any other type makes the cast throw.
        return JsonPrimitive(customFieldData.value as Number)
    }
}
