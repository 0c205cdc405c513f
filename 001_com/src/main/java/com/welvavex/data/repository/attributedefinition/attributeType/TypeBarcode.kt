/*
 * Barcode attributes keep the TypeString behaviour, but they report single-line for any attribute
 * definition.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData

/**
 * @suppress
 */
class TypeBarcode : TypeString() {
    override fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        return true
    }
}
