/*
 * Handles count-total attributes. Only a CountTotalValueModel or null is a valid value. It moves
 * between the stored string and the model through the shared json serializer, and any decode or
 * encode failure turns into null.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.util.json
import kotlinx.serialization.json.JsonElement

class TypeCountTotal : BaseAbstractType() {
    override fun valid(value: Any?): Boolean {
        return value == null || value is CountTotalValueModel
    }

    /**
     * JSON elements are never read into a value here, so the result is null whatever the input.
     */
    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        return null
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return runCatching {
            json.decodeFromString<CountTotalValueModel>(strVal)
        }.getOrNull()
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        return (customFieldData.value as? CountTotalValueModel)?.let {
            runCatching {
                json.encodeToString(CountTotalValueModel.serializer(), it)
            }.getOrNull()
        }
    }
}
