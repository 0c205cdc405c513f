/*
 * Converts a commitment attribute between JSON and a DynamicCommitmentValue, which holds a
 * commitment id and a list of line items. getValue reads an object with "commitmentId" and
 * "lineItems" keys and builds each line item by asking each child attribute definition's own type
 * to read its column. _fromStringJsonField decodes stored text and passes it through
 * getValueWithNullCheck. _toDatabaseString goes the other way: each child field is serialized by
 * its own type, exempted fields are dropped, and any failure returns null.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

class TypeDynamicCommitment : BaseAbstractType() {
    override fun valid(value:Any?):Boolean{
        // Only the commitment id is checked here; the line items play no part in validity.
        return value is DynamicCommitmentValue && !value.commitmentId.isNullOrEmpty()
    }

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        // A JSON null value gives a null result rather than an empty commitment.
        if(jsonValue== JsonNull){
            return null
        }
        if( jsonValue !is JsonObject){
            errorLog("Commitment Values are expected to be JsonObjects, but found: $jsonValue")
            throw IllegalArgumentException("Commitment Values are expected to be JsonObjects, but found an array: $jsonValue")
        }
        val jsonObj = jsonValue.jsonObject
        // Both keys must be present or this throws. An explicit "commitmentId": null still passes
        // and becomes a null id through contentOrNull at the end.
        val commitmentIdJson = jsonObj["commitmentId"]
            ?: throw IllegalArgumentException("Commitment ID is missing in the JSON object: $jsonValue")
        val itemsJson = jsonObj["lineItems"]
            ?: throw IllegalArgumentException("Items are missing in the JSON object: $jsonValue")
        if (itemsJson !is JsonArray) {
            throw IllegalArgumentException("Items should be a JSON array, but found: $itemsJson")
        }
        val items = mutableListOf<ChildAttributeData>()
        // Entries that are not JSON objects are skipped without an error, so [{...}, 5] yields one
        // item.
        itemsJson.jsonArray.forEach { childJson ->
            if (childJson !is JsonObject) return@forEach
            val childAttributeData = parseChild(childJson,attributeDefinition)
            items.add(childAttributeData)
        }
        return DynamicCommitmentValue(commitmentIdJson.jsonPrimitive.contentOrNull, items)
    }

    private fun parseChild(childInstance: JsonObject, attributeDefinition: AttributeDefinitionData): ChildAttributeData {
        val childAttributeData = ChildAttributeData()

        // Only columns listed in the definition's children are read, and extra keys in the item
        // are ignored. A missing key reaches the child type as null. If children is null, every
        // item is an empty ChildAttributeData.
        attributeDefinition.children?.forEach { childAttr ->
            val childJsonValue = childInstance[childAttr.columnName]
            val childValue = childAttr.baseAbstractType.getValueWithNullCheck(
                childAttr,
                childJsonValue,
                false,
            )
            childAttributeData[childAttr.columnName] = childValue
        }
        return childAttributeData
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal:String):Any?{
        // Malformed text makes decodeFromString throw, and this method does not catch it.
        val jsonElement = json.decodeFromString<JsonElement>(strVal)
        return getValueWithNullCheck(attributeDefinition,jsonElement, false)
    }
    override fun _toDatabaseString(customFieldData: CustomFieldData) : String? {
        return try {
            // A value of any other type returns null rather than failing.
            val dynamicCommitmentValue = customFieldData.value as? DynamicCommitmentValue
                ?: return null
            // If items is not a Collection, the list is null and "lineItems" is written as an
            // empty array. Elements that are not Maps are dropped.
            val childAttributesList =
                (dynamicCommitmentValue.items as? Collection<*>)
                    ?.filterIsInstance<Map<String, *>>()

            val childAttributes: List<Map<String, JsonElement?>>? = childAttributesList?.map { childAttributeData ->
                childAttributeData
                    // Skip values whose definition marks them as exempted from persisting
                    .filter { entry ->
                        val childCustomFieldData= (entry.value as CustomFieldData)
                        // The cast above assumes every entry value is a CustomFieldData. Any other
                        // value throws, and the outer catch turns the whole result into null.
                        val childConfig = childCustomFieldData.attributeDefinition.config
                        childConfig == null || !childConfig.isValueExemptedFromPersisting
                    }
                    .mapValues { (_, childCustomFieldDataAny) ->
                        val childCustomFieldData= (childCustomFieldDataAny as CustomFieldData)
                        val childAbstractType = childCustomFieldData.attributeDefinition.baseAbstractType
                        // A child whose database string is null stays in the map and is written as
                        // JSON null.
                        val childDbValue: String? = childAbstractType.toDatabaseString(childCustomFieldData)

                        childDbValue?.let { dbValue ->
                            val serializer = String.serializer()
                            if (childCustomFieldData.fieldType == FieldType.CODED_VALUE) {
                                // A coded value that looks like a JSON array or object is embedded
                                // as parsed JSON, so "[1,2]" becomes an array and not the string
                                // "[1,2]". Text that starts this way but does not parse falls to
                                // the catch.
                                if (dbValue.startsWith("[") || dbValue.startsWith("{")) {
                                    json.parseToJsonElement(dbValue)
                                } else {
                                    json.encodeToJsonElement(serializer, dbValue)
                                }
                            } else {
                                json.encodeToJsonElement(serializer, dbValue)
                            }
                        }
                    }
            }

            // The keys written here match the ones getValue requires, so the stored text can be
            // read back.
            val root: JsonObject = buildJsonObject {
                put(
                    "commitmentId",
                    json.encodeToJsonElement(
                        String.serializer().nullable,
                        dynamicCommitmentValue.commitmentId
                    )
                )
                put(
                    "lineItems",
                    json.encodeToJsonElement(
                        ListSerializer(
                            MapSerializer(
                                String.serializer(),
                                JsonElement.serializer().nullable
                            )
                        ),
                        childAttributes ?: emptyList()
                    )
                )
            }
            json.encodeToString(JsonElement.serializer(), root)
        } catch (ex: Throwable) {
            // Because Throwable is caught, any failure during serialization returns null instead
            // of propagating.
            errorLog("Failed to serialize DynamicCommitmentValue Value to JSON for database", ex)
            null
        }
    }
}
