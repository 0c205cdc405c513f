/*
 * Converts a checklist field between three forms: a JSON array of row objects, an in-memory list
 * of ChildAttributeData rows keyed by child column name, and a JSON string for the database.
 * Reading starts in _fromStringJsonField, which parses the text and hands it to
 * getValueWithNullCheck. getValue then converts every column of every row with that child column's
 * own type and drops any row in which a column fails. Writing in _toDatabaseString goes the other
 * way: it asks each cell's own type for its database string and assembles the rows into a JSON
 * array of objects.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

class TypeCaseTaskChecklist : BaseJsonType(), DbClient {

    override fun valid(value: Any?): Boolean {
        return value == null || value is ArrayList<*>
    }

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        return when (jsonValue) {
            is JsonNull -> null
            is JsonArray -> jsonValue.mapNotNull { comment ->
                comment.jsonObject.let { childAttribute ->
                    val childAttributeData = ChildAttributeData()
                    // Columns come from the definition's children, not from the row's keys. Keys
                    // in the row with no matching child are ignored, and a child missing from the
                    // row is passed on as a null value.
                    for (col in attributeDefinition.children.orEmpty()) {
                        val colValue = childAttribute[col.columnName]
                        val converted = col.baseAbstractType.getValueWithNullCheck(col, colValue, reportToUI = false)
                        // FAIL is a sentinel compared by identity. One failing column discards the
                        // whole row while the other rows are kept, so three rows with one bad cell
                        // yield a list of two.
                        if (converted === FAIL) {
                            errorLog("Failed convert to type ${col.type} value: $colValue")
                            // Skip this checklist item
                            return@mapNotNull null
                        }
                        childAttributeData[col.columnName] = converted
                    }
                    childAttributeData
                }
            }

            else -> {
                errorLog("Unexpected type for TypeCaseTaskChecklist field. Expected JSON object, but found: $jsonValue")
                throw IllegalArgumentException("Unexpected type for TypeCaseTaskChecklist field. Expected JSON object, but found: $jsonValue")
            }
        }
    }

    override fun _fromStringJsonField(
        attributeDefinition: AttributeDefinitionData,
        strVal: String
    ): Any? {
        // A parse error, a thrown exception or a FAIL result all end in a logged null, so this
        // path hands callers either a converted value or null, never FAIL.
        return try {
            // Parse the raw string into a JsonElement first
            val jsonElement = json.decodeFromString<JsonElement>(strVal)
            val converted = getValueWithNullCheck(attributeDefinition, jsonElement, reportToUI = false)
            if (converted === FAIL) {
                throw Exception("Failed to convert to type FieldTypeTask field: ${attributeDefinition.columnName} value: $strVal")
            } else {
                converted
            }
        } catch (e: Exception) {
            errorLog("Cannot convert to type FieldTypeTask error: ${e.message} value: '$strVal'", e)
            null
        }
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        // When getValueAsListMap gives null, items is null and the nullable serializer writes the
        // JSON text null. Any exception along the way is logged by onFailure and yields null.
        return runCatching {
            // The user data is a List of Maps, where each Map is a checklist item.
            @Suppress("UNCHECKED_CAST")
            val items = customFieldData.getValueAsListMap()?.map { item ->
                // For each item (Map), process and filter its attributes
                item.mapValues<_, CustomFieldData, JsonElement?> { (_, attributeValue) ->
                    // 1. Use the sub-attribute's own type to convert it to a database string.
                    val processedValue :String? = attributeValue.attributeDefinition.baseAbstractType.toDatabaseString(attributeValue)

                    // 2. Convert the processed non-null value to its correct JsonElement type.
                    processedValue?.let {
                        // These two types already produce JSON text, so it is parsed back into
                        // structure. Every other type's output is wrapped as a JSON string, so an
                        // integer cell written as "5" is stored as the string "5", not the number
                        // 5.
                        if (attributeValue.attributeDefinition.type == "FieldTypeJson" || attributeValue.attributeDefinition.type == "FieldTypeComments") {
                            json.parseToJsonElement(it)
                        } else {
                            json.encodeToJsonElement(it)
                        }
                    }
                }.filterValues { it != null } // 3. Discard null values after processing

            }

            // Convert the final, clean list of maps to its string representation
            json.encodeToString(
                ListSerializer(MapSerializer(String.serializer(), JsonElement.serializer().nullable)).nullable,
                items
            )
        }.onFailure {
            errorLog("Failed to serialize TypeCaseTaskChecklist Value to JSON for database", it)
        }.getOrNull()
    }
}
