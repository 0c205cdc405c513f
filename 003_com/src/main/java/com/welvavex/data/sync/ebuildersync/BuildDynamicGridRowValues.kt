package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tables.forms.AttributeDefinition

/**
 * Builds a list of values from a JSON element and a list of attribute definitions.
 *
 * @param valuesJsonElement The JSON element containing the values to be processed.
 * @param attributeDefinitions The list of attribute definitions to use for processing the JSON element.
 * @return A list of values built from the JSON element and attribute definitions.
 */
internal suspend fun EBuilderWorkflowRepository.buildDynamicGridRowValues(
    valuesJsonElement: JsonElement,
    attributeDefinitions: List<AttributeDefinition>,
): List<Value> {
    // The "_status" and "_id" keys are dropped so only attribute columns are mapped. Every
    // remaining key must match a definition's columnName, or first throws NoSuchElementException.
    return valuesJsonElement.jsonObject.minus("_status").minus("_id").map { (key, value) ->
        val attributeDefinition = attributeDefinitions.first { it.columnName == key }
        var attributeValue: String?
        var attributeValueId: String? = null
        when (FieldType.fromString(attributeDefinition.type)) {
            FieldType.FieldTypeStringArray -> {
                // When "allowMultiSelect" is false the single value element (String) is wrapped in a List<String>.
                val idsList = when {
                    // Checked before jsonArray, which would throw on JsonNull. A null selection
                    // leaves attributeValue as "" and attributeValueId as null.
                    value == JsonNull -> null
                    attributeDefinition.allowMultiSelect -> json.decodeFromJsonElement<List<String>>(value.jsonArray)
                    else -> listOf(value.jsonPrimitive.contentOrNull)
                }
                val fieldsValues = withContext(dispatcher) {
                    FieldDomainValuesLoader(this@buildDynamicGridRowValues, attributeDefinition).load()
                }.filter {
                    // Descriptions keep the order of the stored domain values, not the order of
                    // the selected ids.
                    it.id in idsList.orEmpty()
                }.map {
                    it.description
                }.joinToString(",")
                attributeValue = fieldsValues
                // Ids are joined with "|" but descriptions with ",", so ["a","b"] gives the id
                // "a|b".
                attributeValueId = idsList?.joinToString("|") { it.orEmpty() }
            }
            FieldType.FieldTypeFile -> {
                val value = value.jsonPrimitive.contentOrNull
                // A file value is "id|name", so "12|plan.pdf" gives the id "12" and the value
                // "plan.pdf". Without "|", both get the whole string.
                attributeValue = value?.split("|")?.lastOrNull()
                attributeValueId = value?.split("|")?.firstOrNull()
            }
            else -> {
                val value = value.jsonPrimitive.contentOrNull
                attributeValue = value
                // The raw value is also used as the value id.
                attributeValueId = value
            }
        }
        Value(
            attributeDefinition.columnName,
            attributeValue,
            attributeDefinition.editable,
            attributeValueId,
            null,
            null
        )
    }
}
