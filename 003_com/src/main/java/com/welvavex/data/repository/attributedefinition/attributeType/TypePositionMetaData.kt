/*
 * Converts a PositionMetaData field between JSON input, the stored JSON string and an outgoing
 * JsonElement, using kotlinx.serialization with the generated PositionMetaData serializer. Each
 * conversion catches its own exceptions and logs them. getValue then returns the FAIL value, while
 * the string conversions return null and _toJsonElement returns JsonNull. The companion builds
 * label/value rows for display from a pipe-separated format string and an optional
 * PositionMetaData.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

class TypePositionMetaData : BaseAbstractType() {
    override fun valid(value: Any?): Boolean = value == null || value is PositionMetaData

    override fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement
    ): Any? = try {
        // The element is rendered back to text and decoded. On failure this returns FAIL, not
        // null.
        json.decodeFromString(PositionMetaData.serializer(), jsonValue.toString())
    } catch (e: Exception) {
        errorLog("Error parsing PositionMetaData json from script: ${e.message}", e)
        FAIL
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? = try {
        json.decodeFromString(PositionMetaData.serializer(), strVal)
    } catch (e: Exception) {
        errorLog("Cannot convert to type PositionMetaData error: ${e.message} value: \'$strVal\'", e)
        // Unlike getValue, a stored string that cannot be decoded gives null.
        null
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? = try {
        // The cast sits inside the try, so a value of another type is logged and stored as null.
        json.encodeToString(PositionMetaData.serializer(), customFieldData.value as PositionMetaData)
    } catch (e: Exception) {
        errorLog("Error saving PositionMetaData to JSON: ${e.message}", e)
        null
    }

    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        // A null value or one of another type is sent as JsonNull.
        val value = customFieldData.value as? PositionMetaData ?: return JsonNull
        return Result.runCatching {
            // This separate configuration writes properties that hold default values and leaves
            // out properties that are null. It is rebuilt on every call.
            val serializer = Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
                explicitNulls = false
            }
            serializer.encodeToJsonElement(PositionMetaData.serializer(), value)
        }
            .onFailure { errorLog("Failed to serialize PositionMetaData to JSON: ${it.message}", it) }
            .getOrNull() ?: JsonNull
    }

    companion object {
        /**
         * The format is items separated by | and each item is name;label;flag. With format
         * "lat;Lat;b|acc;Acc;d" and details false, only the lat row is returned.
         */
        fun createPositionMetaDataListMap(
            positionMetaData: PositionMetaData?,
            details: Boolean,
            format: String?
        ): List<Map<String, String?>> {
            val data = arrayListOf<Map<String, String?>>()
            // A null format gives an empty list.
            if (format == null) return data
            val items = format.split("|")
            items.forEach { item ->
                val row = HashMap<String, String?>()
                val itemTokens = item.split(";")
                // Each item is read by position, so it needs at least three ;-separated tokens.
                val itemName = itemTokens[0]
                val itemLabel = itemTokens[1]
                val show = itemTokens[2]
                // Flag b shows in both modes, d only when details is true, and s only when details
                // is false.
                if (show == "b" || (details && show == "d") || (!details && show == "s")) {
                    row["label"] = itemLabel
                    row["name"] = itemName
                    // Without metadata, the row is still added with null values, so labels remain
                    // listed.
                    if (positionMetaData != null) {
                        row["display_value"] = positionMetaData.getDisplayValue(itemName)
                        row["value"] = positionMetaData.getValue(itemName)
                    } else {
                        row["display_value"] = null
                        row["value"] = null
                    }
                    data.add(row)
                }
            }
            return data
        }
    }
}
