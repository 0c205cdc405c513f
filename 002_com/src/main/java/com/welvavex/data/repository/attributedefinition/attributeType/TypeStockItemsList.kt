/*
 * Converts a stock-items attribute between JSON, database text and display text, and holds it in
 * memory as an ArrayList of StoreroomMaterials. Incoming JSON goes through getValue, either
 * directly or after _fromStringJsonField parses a raw string first. Outgoing values are encoded
 * back to JSON text by _toDatabaseString.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class TypeStockItemsList : BaseAbstractType() {

    override fun valid(value: Any?): Boolean {
        // Null is accepted so an empty field passes. Any ArrayList passes without its elements
        // being checked.
        return value == null || value is ArrayList<*>
    }

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        return when (jsonValue) {
            JsonNull -> null
            else -> {
                when (jsonValue) {
                    is JsonArray -> {
                        // A JSON array is decoded as a whole list, e.g. [{...},{...}] gives two
                        // entries.
                        json.decodeFromString<ArrayList<StoreroomMaterials>?>(jsonValue.toString())
                    }

                    is JsonObject -> {
                        if (jsonValue.toString().startsWith("{"))
                            // A lone object is wrapped in a one-element list so callers still
                            // receive a list.
                            arrayListOf(json.decodeFromString<StoreroomMaterials?>(jsonValue.toString()))
                        else
                            json.decodeFromString<ArrayList<StoreroomMaterials>?>(jsonValue.toString())
                    }

                    is JsonPrimitive -> {
                        // A primitive carries JSON inside its string content. Content starting
                        // with a brace is one item and is wrapped in a list; anything else, such
                        // as "[...]", is decoded as a list.
                        if (jsonValue.content.startsWith("{"))
                            arrayListOf(json.decodeFromString<StoreroomMaterials?>(jsonValue.content))
                        else
                            json.decodeFromString<ArrayList<StoreroomMaterials>?>(jsonValue.content)
                    }

                    else -> {
                        null
                    }
                }
            }
        }
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        val jsonRep = json.decodeFromString<JsonElement>(strVal)
        // The raw text is parsed into a JsonElement first so the shape handling in getValue
        // applies. The null check and the false flag are left to getValueWithNullCheck.
        return getValueWithNullCheck(attributeDefinition, jsonRep, false)
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return value?.toString()
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        // A value that is not an ArrayList becomes null through the safe cast and is encoded as
        // JSON null. Any serialization error is logged, and null is returned instead of the error
        // being thrown.
        return try {
            @Suppress("UNCHECKED_CAST")
            json.encodeToString(customFieldData.value as? ArrayList<StoreroomMaterials>)
        } catch (e: Exception) {
            errorLog("Failed to serialize MultiAttributeList(TypeJson) Value to JSON for database", e)
            null
        }
    }

}
