/*
 * Converts a task-list custom field between JSON, in-memory child maps and database strings.
 * getValue turns a JSON array of task objects into ChildAttributeData maps, converting each child
 * column with that child's own type. For the task_response column, it first rewrites the child
 * definition from a per-task_sid JSON config and loads coded domain values from the config
 * database. _fromStringJsonField parses a stored string and routes it through
 * getValueWithNullCheck, and _toDatabaseString serializes the list back by asking each child's
 * type for its database string.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.CustomFieldValueInfo
import com.welvavex.data.repository.domainitem.toDomainValueData
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TypeTask : BaseJsonType(), DbClient {

    /**
     * Supplies the coded domain values that are looked up per task_sid for task responses.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    override fun valid(value: Any?): Boolean = value == null || value is ArrayList<*>

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {

        return when {
            // A JSON null gives null, not an empty list.
            jsonValue == JsonNull -> null
            jsonValue is JsonArray -> {
                // Each element must be a JSON object, or jsonObject throws; a task whose child
                // fails conversion is left out of the result.
                jsonValue.jsonArray.mapNotNull { child ->
                    val taskAttribute = child.jsonObject
                    val childAttributeData = ChildAttributeData()
                    attributeDefinition.children?.forEach { taskChildAttribute ->
                        val task_sid = taskAttribute["task_sid"]?.jsonPrimitive?.contentOrNull
                        var childAttributeValue = taskAttribute[taskChildAttribute.columnName]
                        var value = taskChildAttribute.baseAbstractType.getValueWithNullCheck(
                            taskChildAttribute,
                            childAttributeValue,
                            false
                        )
                        if(taskChildAttribute.columnName == "task_response"){
                            // For task_response, parseValueRegex must hold a JSON object keyed by
                            // task_sid, each entry holding responseLabel and defaultValue;
                            // decoding throws if it is not an object.
                            val taskSidResponseLabelJsonObject = Json.decodeFromString<JsonObject>(taskChildAttribute.parseValueRegex.orEmpty())
                            val taskSpecificResponseData = taskSidResponseLabelJsonObject[task_sid]

                            val labelName = taskSpecificResponseData?.jsonObject?.get("responseLabel")?.jsonPrimitive?.contentOrNull ?: text(
                                SharedRes.strings.response)
                            val defaultValue = taskSpecificResponseData?.jsonObject?.get("defaultValue")?.jsonPrimitive?.contentOrNull ?: ""
                            // These writes change the shared child definition, so after the loop
                            // it carries the settings of the last task processed.
                            taskChildAttribute.aliasName = labelName
                            taskChildAttribute.description = labelName
                            taskChildAttribute.referenceDataTable = "cw_wot_task_response_${task_sid}"
                            taskChildAttribute.defaultValue = defaultValue
                            // Replaces the converted value with the raw string content, so the
                            // FAIL check below sees this string rather than the earlier
                            // conversion.
                            value = taskAttribute[taskChildAttribute.columnName]?.jsonPrimitive?.contentOrNull

                            // Get the coded domain values for the task response
                            val codedDomainValues = configDatabase.domainValueQueries.getDomainValuesByDomainName("cw_wot_task_response_${task_sid}").executeAsList().map { it.toDomainValueData() }

                            // Convert the coded domain values to a map of custom field value info
                            taskChildAttribute.customFieldValueInfos = codedDomainValues.associate {
                                // Keyed by domain value id; if two values share an id, the later
                                // one is kept.
                                it.id to CustomFieldValueInfo(it) }

                            // With more than one coded value, the element becomes a JSON array of
                            // domain names, e.g. two values give a two-item string array;
                            // otherwise the original element is re-parsed from its text, and a
                            // Kotlin null becomes "null", which decodes to JsonNull.
                            val layerJsonString =  if (codedDomainValues.size>1) {
                                Json.encodeToString(ListSerializer(String.serializer()), codedDomainValues.map { it.domainname })
                            } else  {
                                childAttributeValue.toString()
                            }
                            childAttributeValue = json.decodeFromString<JsonElement>(layerJsonString)
                        }
                        // FAIL is a sentinel compared by identity.
                        if (value === BaseAbstractType.FAIL) {
                            errorLog("Failed convert to type ${taskChildAttribute.type} value: $childAttributeValue")
                            // Leaves the task at once, so later children of this task are not
                            // processed.
                            return@mapNotNull null
                        } else {
                            childAttributeData[taskChildAttribute.columnName] = value
                        }
                    }
                    childAttributeData
                }
            }
            else -> {
                errorLog("Unexpected type for TypeTask field. Expected JSON object, but found: $jsonValue")
                // Any other JSON kind, such as an object or primitive, is rejected by throwing.
                throw IllegalArgumentException("Unexpected type for TypeTask field. Expected JSON object, but found: $jsonValue")
            }
        }
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {

        return try {
            // Parse errors and the FAIL exception below are both caught, so a bad string yields
            // null instead of throwing.
            val jsonElement = json.decodeFromString<JsonElement>(strVal)
            val typeTaskValue = getValueWithNullCheck(attributeDefinition, jsonElement, false)
            return if (typeTaskValue === BaseAbstractType.FAIL) {
                throw Exception("Failed to convert to type FieldTypeTask field: ${attributeDefinition.columnName} value: $strVal")
            } else {
                typeTaskValue
            }
        } catch (e: Exception) {
            errorLog("Cannot convert to type FieldTypeTask error: ${e.message} value: '$strVal'", e)
            null
        }
    }

    /**
     * Converts the value to a string stored in the database.
     * Each child attribute is converted with its own type; child values that convert to null are dropped.
     */
    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {

        // Any failure, including a failed cast of a child map, is logged and gives null; a value
        // that is not a Collection encodes as the string "null".
        return runCatching {
            (customFieldData.value as? Collection<*>)?.map {
                // The cast is unchecked, so a wrong value type fails only when a child is used
                // inside mapValues.
                it as Map<String, CustomFieldData>

                // Each child value is turned into its database string by its own attribute type.
                it.mapValues { fieldValue ->
                    fieldValue.value.attributeDefinition.baseAbstractType.toDatabaseString(
                        fieldValue.value
                    )
                }
            }?.map { it.filterValues { it != null } }.let { json.encodeToString(it) }
        }.onFailure { throwable ->
            errorLog("Failed to serialize TypeTask Value to JSON for database", throwable)
        }.getOrNull()

    }

}
