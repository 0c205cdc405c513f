/*
 * JavaScript attributes keep the TypeString behaviour, and they also report single-line for any
 * attribute definition.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData

/**
 * @suppress
 */
class TypeJavaScript : TypeString() {
    override fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        return true
    }
}
