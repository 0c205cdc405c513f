/*
 * Converts PositionMetaData values to and from JSON for script input and database strings, and
 * builds display rows from a format string. Decoding a script value returns the FAIL marker on
 * error, while decoding a stored string returns null on error. The companion builder is
 * independent of the instance methods and needs only a PositionMetaData and a format.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.json.JsonElement

class TypePositionMetaData : BaseAbstractType() {

    override fun valid(value: Any?): Boolean {
        return value == null || value is PositionMetaData
    }

    override fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement,
    ): Any? {
        return try {
            // The element is printed back to text and decoded again with the PositionMetaData
            // serializer.
            json.decodeFromString(PositionMetaData.serializer(), jsonValue.toString())
        } catch (e: Exception) {
            errorLog("Error parsing PositionMetaData json from script: ${e.message}", e)
            FAIL
        }
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return try {
            json.decodeFromString(PositionMetaData.serializer(), strVal)
        } catch (e: Exception) {
            errorLog("Cannot convert to type PositionMetaData error: ${e.message} value: '$strVal'", e)
            null
        }
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        return try {
            // A null value or one of another type fails the cast; the exception is caught and null
            // is returned.
            json.encodeToString(PositionMetaData.serializer(), customFieldData.value as PositionMetaData)
        } catch (e: Exception) {
            errorLog("Error saving PositionMetaData to JSON: ${e.message}", e)
            null
        }
    }

    companion object {
        /**
         * The format holds entries separated by "|", each written as name;label;flag, where flag
         * "b" is always shown, "d" only when details is true and "s" only when it is false; for
         * example, "x;Longitude;b|pdop;PDOP;d" with details false gives one row for x. A null
         * format gives an empty list, and an entry with fewer than three fields, such as an empty
         * string, throws IndexOutOfBoundsException.
         */
        fun createPositionMetaDataListMap(
            positionMetaData: PositionMetaData?,
            details: Boolean,
            format: String?
        ): List<Map<String, String?>> {
            val data: MutableList<Map<String, String?>> = ArrayList()
            if (format != null) {
                for (item in format.split("|")) {
                    val mappedValue: MutableMap<String, String?> = HashMap()
                    val tokens = item.split(";".toRegex())
                    val name = tokens[0]
                    val label = tokens[1]
                    val format1 = tokens[2]
                    if (("b" == format1) || (details && "d" == format1) || (!details && "s" == format1)) {
                        mappedValue["label"] = label
                        mappedValue["name"] = name
                        positionMetaData?.let {
                            val displayValue = it.getDisplayValue(name)
                            val value = it.getValue(name)
                            mappedValue["display_value"] = displayValue
                            mappedValue["value"] = value
                        } ?: run {
                            mappedValue["display_value"] = null
                            mappedValue["value"] = null
                        }
                        data.add(mappedValue)
                    }
                }
            }
            return data
        }
    }
}
