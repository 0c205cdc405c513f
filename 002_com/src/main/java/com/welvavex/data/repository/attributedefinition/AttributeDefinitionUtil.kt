/*
 * Builds placeholder attributes from one fixed set of defaults, both as a stored table row and as
 * the data model. Each public factory copies a fresh default object and overrides only identity,
 * naming, grouping, reference table and type. The row and model defaults differ only in aliasName:
 * null for the row, "" for the model.
 */
package com.welvavex.data.repository.attributedefinition

import tables.forms.AttributeDefinition

internal class AttributeDefinitionUtil {
    companion object {
        /**
         * Returns a row with the given fields set. Everything else keeps its default: active,
         * supported and visible, length 256, sortOrder 0, version 0 and no config.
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
        ) =
            defaultAttribute().copy(
                attributeDisplayGroup = attributeDisplayGroup,
                aliasName = aliasName,
                columnName = columnName,
                description = description,
                formdefinition = formDefinitionId,
                id = id,
                referenceDataTable = referenceDataTable,
                type = type
            )

        /**
         * The data-model counterpart of the row factory. It sets originalType to the same value as
         * type, so converting to a row keeps that type, including a reference-table attribute with
         * no "CODED_VALUE" remap. Unlike the row version, it sets visibility to false.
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
        ) =
            defaultAttributeData().copy(
                attributeDisplayGroup = attributeDisplayGroup,
                aliasName = aliasName,
                columnName = columnName,
                description = description,
                formdefinition = formDefinitionId,
                id = id,
                referenceDataTable = referenceDataTable,
                type = type,
                originalType = type,
                visibility = false
            )

        /**
         * Builds a new instance on each call, so every copy starts from the same defaults. Empty
         * strings stand in for the required columnName, formdefinition and id.
         */
        private fun defaultAttribute(): AttributeDefinition =
            AttributeDefinition(
                active = true,
                aliasName = null,
                allowMultiSelect = false,
                attributeDisplayGroup = null,
                cloneable = false,
                columnName = "",
                config = null,
                defaultValue = null,
                dependentChanged = null,
                description = null,
                editable = false,
                editableInEditMode = false,
                formdefinition = "",
                id = "",
                length = 256,
                mandatory = false,
                mapService = null,
                parent = null,
                parseValueRegex = null,
                referenceDataTable = null,
                serverControlled = false,
                sortOrder = 0,
                supported = true,
                type = "FieldTypeString",
                version = 0,
                visibility = true,
                weighting = 0.0,
                instructions = null,
                standout = false,
                script = null
            )

        /**
         * Uses the same values as defaultAttribute, except that aliasName is "" here because the
         * data model's alias is handled as a non-null string.
         */
        private fun defaultAttributeData(): AttributeDefinitionData =
            AttributeDefinitionData(
                active = true,
                aliasName = "",
                allowMultiSelect = false,
                attributeDisplayGroup = null,
                cloneable = false,
                columnName = "",
                config = null,
                defaultValue = null,
                dependentChanged = null,
                description = null,
                editable = false,
                editableInEditMode = false,
                formdefinition = "",
                id = "",
                length = 256,
                mandatory = false,
                mapService = null,
                parent = null,
                parseValueRegex = null,
                referenceDataTable = null,
                serverControlled = false,
                sortOrder = 0,
                supported = true,
                type = "FieldTypeString",
                version = 0,
                visibility = true,
                weighting = 0.0,
                instructions = null,
                standout = false,
                script = null
            )
    }
}
