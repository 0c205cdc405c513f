/*
 * Converts a stock-items attribute between JSON, database text and display text. Its JSON form is
 * a string primitive whose content is itself JSON for StoreroomMaterials, so getValue decodes that
 * inner text, and _fromStringJsonField first parses raw text into a JsonElement and then goes
 * through getValueWithNullCheck. _toDatabaseString writes it back with the same shared json
 * instance.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal class TypeStockItemsList : BaseAbstractType() {
    override fun valid(value: Any?): Boolean {
        return value == null ||
            value is ArrayList<*>
    }

    /**
     * A JSON null gives null, and a primitive's content is decoded a second time as
     * StoreroomMaterials. Arrays and objects are not decoded and also give null.
     */
    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        if (jsonValue == JsonNull) {
            return null
        } else if (jsonValue is JsonPrimitive) {
            // Malformed content makes decodeFromString throw, and nothing here catches it.
            val stockData = json.decodeFromString<StoreroomMaterials>(jsonValue.content)
            return stockData
        }
        return null
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        val decoded = json.decodeFromString<JsonElement>(strVal)
        return getValueWithNullCheck(attributeDefinition, decoded, false)
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return value?.toString()
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        return try {
            val value = customFieldData.value
            // A value that is not StoreroomMaterials, null included, becomes null through the cast
            // and is written by the nullable serializer as the JSON text null instead of throwing.
            json.encodeToString(
                StoreroomMaterials.serializer().nullable,
                (value as? StoreroomMaterials),
            )
        } catch (e: Exception) {
            // Any serialization failure is logged and gives a null database string.
            errorLog("Failed to serialize MultiAttributeList(TypeJson) Value to JSON for database", e)
            null
        }
    }
}
