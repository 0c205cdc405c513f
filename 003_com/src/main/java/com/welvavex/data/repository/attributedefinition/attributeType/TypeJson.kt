/*
 * Converts a field that holds a list of child records between its three forms: JSON from scripts,
 * the stored database string, and an outgoing JsonElement. Reading turns a JSON array into an
 * ArrayList of ChildAttributeData. parseChild fills each ChildAttributeData by handing each
 * declared child column to that child attribute's own type. Writing walks a list of maps of
 * CustomFieldData and delegates each value to the child's type in the same way. Both directions
 * are driven by attributeDefinition.children, so only columns declared there are read or written.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

class TypeJson : BaseJsonType(),
    DbClient {
    /**
     * Accepts null or an ArrayList, which is the shape getValue produces.
     */
    override fun valid(value: Any?): Boolean = value == null || value is ArrayList<*>

    override fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement
    ): Any? {
        // A JSON null becomes a null field value rather than an empty list.
        if (jsonValue is JsonNull){
            return null
        } else if (jsonValue is JsonArray) {
            val childList = jsonValue.jsonArray

            val childAttributeDataList = arrayListOf<ChildAttributeData>()
            // Elements that are not JSON objects are skipped silently, so [{...}, 5] yields one
            // child.
            childList.forEach childInstance@{ childInstance ->
                if (childInstance !is JsonObject) {
                    return@childInstance
                }
                val child = parseChild(childInstance, attributeDefinition)

                childAttributeDataList.add(child)
            }

            return childAttributeDataList
        } else {
            // Any JSON that is neither null nor an array is logged and rejected with an exception.
            errorLog("Unexpected type for TypeJson field. Expected JSON object, but found: $jsonValue")
            throw IllegalArgumentException("Unexpected type for TypeJson field. Expected JSON object, but found: $jsonValue")
        }
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        // Stored text is parsed back to a JsonElement so it goes through the same conversion as
        // script input; malformed text throws from decodeFromString.
        val decoded = json.decodeFromString(JsonElement.serializer(), strVal)
        return getValueWithNullCheck(attributeDefinition, decoded, false)
    }

    private fun parseChild(
        childInstance: JsonObject,
        attributeDefinition: AttributeDefinitionData
    ): ChildAttributeData {
        val child = ChildAttributeData()

        // Keys in the instance that no child attribute declares are ignored; a declared key that
        // is absent looks up as null and is still passed to the child type. If children is null,
        // the result is an empty child.
        attributeDefinition.children?.forEach { childAttribute ->
            // The instance's data for this child attribute.
            val childJsonValue = childInstance[childAttribute.columnName]
            childAttribute.baseAbstractType
                .getValueWithNullCheck(childAttribute, childJsonValue, false)
                .apply {
                    // Whatever the child type returns is stored under the column name, one entry
                    // per declared child.
                    child[childAttribute.columnName] = this
                }
        }
        return child
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        return Result.runCatching {
                    // If the value is not a collection, filtered ends up null, and the nullable
                    // serializer then writes the literal null.
                    val customFieldDataList = customFieldData.value as? Collection<CustomFieldData>

                    // filter elements that are maps and map its fields
                    val filtered = customFieldDataList?.filterIsInstance<Map<String, CustomFieldData>>()
                        ?.map { childMap ->
                            childMap.filter {
                                // Entries whose attribute is configured as exempt from persisting
                                // are dropped from each child map before encoding.
                                val attribute = it.value.attributeDefinition
                                // Do not persist code from fields that are exempt from persisting.
                                attribute.config?.isValueExemptedFromPersisting != true
                            }
                            .mapValues {
                                // Convert each value to its database string, then to a JsonElement
                                it.value.attributeDefinition.baseAbstractType
                                    .toDatabaseString(it.value)
                                    ?.let { str ->
                                        if(it.value.fieldType == FieldType.CODED_VALUE || it.value.fieldType == FieldType.FieldTypeChoiceWithInput) {
                                            if(str.startsWith("["))
                                                json.parseToJsonElement(str)
                                            else if(str.startsWith("{"))
                                                json.parseToJsonElement(str)
                                            else
                                                json.encodeToJsonElement(String.serializer(), str)
                                        } else json.encodeToJsonElement(String.serializer(), str)
                                }
                            }
                    }
                    // Serialize the entire structure directly to a JSON String
                    json.encodeToString(
                                    ListSerializer(MapSerializer(String.serializer(), JsonElement.serializer().nullable)).nullable,
                                    filtered
                                )
        }.onFailure {
            // Any exception, including a coded value that looks like JSON but does not parse, is
            // logged, and the field is saved as null.
            errorLog("Failed to serialize MultiAttributeList(TypeJson) Value to JSON for database", it)
        }
        .getOrNull()
    }


    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        // A value that is not a list produces an empty JSON array rather than JsonNull.
        val list = arrayListOf<JsonElement>()
        (customFieldData.value as? List<Map<String, CustomFieldData>>)?.forEach { childValueMap ->
            val childObject = mutableMapOf<String, JsonElement>().apply {
                customFieldData.attributeDefinition.children?.forEach { child ->
                    val childFieldType = child.baseAbstractType
                    val childJsonValue = childValueMap[child.columnName]?.let { childFieldType.toJsonElement(it) }
                    // Every declared child column is emitted. A column missing from the map, or
                    // one whose type returns null, is written as JsonNull, so each object has the
                    // same keys.
                    this[child.columnName] = childJsonValue ?: JsonNull
                }
            }
            list.add(JsonObject(childObject))
        }
        return JsonArray(list)
    }

}
