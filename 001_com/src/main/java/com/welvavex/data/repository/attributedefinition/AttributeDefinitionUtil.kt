/*
 * Builds attribute definition objects from one fixed default instance per target type, replacing
 * only the identity, naming, grouping and type fields through copy. Each call constructs a fresh
 * default first, so returned objects share no state. Both builders take the same parameters and
 * differ only in the target type and the extra fields the data builder sets.
 */
package com.welvavex.data.repository.attributedefinition

import tables.forms.AttributeDefinition

class AttributeDefinitionUtil {

    companion object {
        /**
         * Puts aliasName into name and attributeDisplayGroup into attributeDisplayGroupId; every
         * other field keeps its default from defaultAttribute, and omitting type gives
         * FieldTypeString.
         */
        fun sortAndFilterAttribute(
            id: String,
            attributeDisplayGroup: String,
            formDefinitionId: String,
            aliasName: String,
            columnName: String,
            description: String,
            referenceDataTable: String? = null,
            type: String = "FieldTypeString"
        ) = defaultAttribute().copy(
            name = aliasName,
            attributeDisplayGroupId = attributeDisplayGroup,
            description = description,
            formDefinitionId = formDefinitionId,
            id = id,
            columnName = columnName,
            type = type,
            referenceDataTable = referenceDataTable
        )

        /**
         * Uses the same mapping as sortAndFilterAttribute, but also forces hasPhotoFlag to false
         * and copies type into visibilityStyle, so passing no type sets both to FieldTypeString.
         */
        fun sortAndFilterAttributeData(
            id: String,
            attributeDisplayGroup: String,
            formDefinitionId: String,
            aliasName: String,
            columnName: String,
            description: String,
            referenceDataTable: String? = null,
            type: String = "FieldTypeString"
        ) = defaultAttributeData().copy(
            name = aliasName,
            attributeDisplayGroupId = attributeDisplayGroup,
            description = description,
            formDefinitionId = formDefinitionId,
            hasPhotoFlag = false,
            id = id,
            columnName = columnName,
            type = type,
            visibilityStyle = type,
            referenceDataTable = referenceDataTable
        )

        /**
         * The arguments are positional, so any change to the constructor's parameter order must be
         * made here too.
         */
        private fun defaultAttribute() = AttributeDefinition(
            true, null, false, null, false, "", null, null, null, null, false, false, "", "",
            256L, false, null, null, null, null, false, 0L, true, "FieldTypeString", 0L, true, 0.0, null, false
        )

        private fun defaultAttributeData() = AttributeDefinitionData(
            true, "", false, null, false, false, "", null, null, null, null, null, false, false, "", "",
            256L, false, null, null, null, null, null, null, false, 0L, false, true, "FieldTypeString", null,
            0L, true, 0.0
        )
    }
}
