/*
 * Converts one dynamic grid row, held as a JSON object keyed by column name, into workflow Value
 * objects. Each column is matched to its attribute definition. String-array fields are resolved
 * against domain values, so their descriptions are shown and their ids are kept pipe-joined as
 * hidden values. File fields are split on pipes, and all other fields pass through unchanged.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tables.forms.AttributeDefinition

private suspend fun EBuilderWorkflowRepository.buildDynamicGridRowValues(
    valuesJsonElement: JsonElement,
    attributeDefinitions: List<AttributeDefinition>
): List<Value> {
    // _status and _id are dropped so they never reach the definition lookup below.
    val values = valuesJsonElement.jsonObject.filterNot {
            it.key in setOf("_status", "_id")
        }.map { (key, value) ->
            val field = attributeDefinitions.first { it.columnName == key }
            val fieldType = FieldType.fromString(field.type)
            if (fieldType == FieldType.FieldTypeStringArray) {
                // A JSON null yields no ids, a multi-select field holds an array of ids, and any
                // other field holds a single primitive.
                val hiddenValues = when {
                    value is JsonNull -> null
                    field.allowMultiSelect -> json.decodeFromJsonElement<List<String>>(value.jsonArray)
                    else -> listOf(value.jsonPrimitive.contentOrNull)
                }
                val domainValues = withContext(dispatcher) {
                    async {
                        configDatabase.domainValueQueries.getDomainValuesByDomainName(
                            field.columnName
                        ).executeAsList()
                    }.await()
                }
                // Example: ids ["a","b"] matching descriptions X and Y give the shown value "X,Y"
                // and the hidden value "a|b". The shown order follows domainValues, not the ids.
                val stringValues = domainValues
                    .filter { domainValue -> hiddenValues?.any { it == domainValue.id } == true }
                    .joinToString(",") { it.description }
                Value(field.columnName, stringValues, field.editable, hiddenValues?.joinToString("|"), null, null)

            } else {
                val contentOrNull = value.jsonPrimitive.contentOrNull
                if (fieldType == FieldType.FieldTypeFile) {
                    // The last pipe-separated part is shown, the first one is kept as the hidden value
                    val fileInfo = contentOrNull?.split("|")
                    Value(field.columnName, fileInfo?.lastOrNull(), field.editable, fileInfo?.firstOrNull(), null, null)
                } else {
                    Value(field.columnName, contentOrNull, field.editable, contentOrNull, null, null)
                }
            }
        }

    return values
}
