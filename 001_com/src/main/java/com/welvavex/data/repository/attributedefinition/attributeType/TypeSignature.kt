/*
 * Handles signature attributes whose values are validated but never parsed. Both the JSON value
 * and the string field parse to null.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import kotlinx.serialization.json.JsonElement

/**
 * @suppress
 */
open class TypeSignature : BaseAbstractType() {
    /**
     * Only null or a Double passes, so an Int or a String holding the same number fails.
     */
    override fun valid(value: Any?): Boolean {
        return value == null || value is Double
    }

    // Signature values are not read from JSON.
    override fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement
    ): Any? {
        return null
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return null
    }
}
