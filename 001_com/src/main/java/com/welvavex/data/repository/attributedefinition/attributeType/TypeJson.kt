/*
 * Converts a list-valued attribute between its JSON form and an in-memory list of
 * ChildAttributeData, and back to a database string. Reading takes a JSON array, turns each object
 * element into one child record, and hands each child column to the type of its own child
 * definition. Writing walks a collection of maps of CustomFieldData, asks each value's own type
 * for its database string, and embeds that string in a JSON list of maps. Reading and writing both
 * rely on the child definitions in the AttributeDefinitionData.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.cache.ConfigCacheInterface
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
import org.koin.core.component.inject

class TypeJson : BaseJsonType(), DbClient {
    private val configCache: ConfigCacheInterface by inject()

    override fun valid(value: Any?): Boolean {
        // Null and ArrayList are accepted, matching the ArrayList that getValue builds.
        return value == null || value is ArrayList<*>
    }

    override fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement,
    ): Any? {
        // JsonNull is handled before the array check so a stored null reads back as null instead
        // of reaching the error branch.
        if (jsonValue == JsonNull) return null

        if (jsonValue is JsonArray) {
            val jsonArray = jsonValue.jsonArray
            val rtn = ArrayList<ChildAttributeData>()

            for (child in jsonArray) {
                // Non-object elements are dropped silently, so [1, {"a":"x"}] yields a list of one
                // child.
                if (child is JsonObject) {
                    val childAttributeData = parseChild(child, attributeDefinition)
                    rtn.add(childAttributeData)
                }
            }
            return rtn
        } else {
            errorLog("Unexpected type for TypeJson field. Expected JSON object, but found: $jsonValue")
            // Any JSON object or primitive at the top level is rejected by throwing, not by
            // returning a value.
            throw IllegalArgumentException("Unexpected type for TypeJson field. Expected JSON object, but found: $jsonValue")
        }
    }

    /**
     * The string is parsed to a JsonElement first, so malformed JSON fails in the decoder before
     * getValue is reached.
     */
    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? =
        getValueWithNullCheck(attributeDefinition, json.decodeFromString(JsonElement.serializer(), strVal), false)

    /**
     * Only columns named by the definition's children are read; extra keys in the object are
     * ignored, and a null children list yields an empty record.
     */
    private fun parseChild(childInstance: JsonObject, attributeDefinition: AttributeDefinitionData): ChildAttributeData {
        val childAttributeData = ChildAttributeData()

        attributeDefinition.children?.forEach { childAttribute ->
            val childJsonValue = childInstance[childAttribute.columnName]

            val childValue =
                childAttribute.baseAbstractType.getValueWithNullCheck(childAttribute, childJsonValue, false)

            childAttributeData[childAttribute.columnName] = childValue
        }

        return childAttributeData
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        return runCatching {
            // A value that is not a Collection leaves cleanedMap null, which the nullable
            // serializer writes as null; elements that are not maps are filtered out.
            val value = customFieldData.value as? Collection<*>
            val cleanedMap = value?.filterIsInstance<Map<*, *>>()?.map { map ->
                @Suppress("UNCHECKED_CAST")
                (map as Map<String, Any?>).mapValues { (_, v) ->
                    val mappedCustomFieldData = v as CustomFieldData
                    val mappedValueString = mappedCustomFieldData.attributeDefinition.baseAbstractType
                        .toDatabaseString(mappedCustomFieldData)
                    // A null database string becomes a JSON null entry.
                    mappedValueString?.let {
                        if (mappedCustomFieldData.fieldType == FieldType.CODED_VALUE) {
                            // Coded values are already JSON
                            when {
                                // Coded values that look like JSON are embedded unquoted, so
                                // "[1,2]" is stored as an array, while "abc" falls to the else
                                // branch and is stored as "abc" in quotes.
                                mappedValueString.startsWith("[") -> json.parseToJsonElement(mappedValueString)
                                mappedValueString.startsWith("{") -> json.parseToJsonElement(mappedValueString)
                                // Otherwise, encode it as a JSON string
                                else -> json.encodeToJsonElement(String.serializer(), mappedValueString)
                            }
                        } else {
                            json.encodeToJsonElement(String.serializer(), mappedValueString)
                        }
                    }
                }
            }

            // The result has the shape [{"col":"text","coded":[1,2]}].
            json.encodeToString(
                ListSerializer(
                    MapSerializer(
                        String.serializer(),
                        JsonElement.serializer().nullable
                    )
                ).nullable, cleanedMap
            )
        }.onFailure { e ->
            errorLog("Failed to serialize MultiAttributeList(TypeJson) Value to JSON for database", e)
        }.getOrNull()
    }
}
