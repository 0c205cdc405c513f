package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import tables.forms.AttributeDisplayGroup

object UniversalCustomFieldsConfig {
    /**
     * Compared by exact equality, so only -9999.0 maps to null; a value like -9999.5 is kept.
     */
    private const val PELNETIX_UNIVERSAL_NUM_FIELD_DEFAULT_VALUE = -9999.0

    /**
     * Manage creation of display group and attributes for Universal Custom Fields in Pelnetix.
     * This function takes a list of Universal Custom Fields, formDefinitionId and groupSortOrder
     */
    fun createDisplayGroupAndAttributes(
        universalCustomFieldList: List<CWFieldBase>,
        formDefinitionId: String,
        groupSortOrder: Int
    ): MutableMap<AttributeDisplayGroup, List<AttributeDefinitionData>> {
        // The returned map always holds exactly one entry, the single group below, even for an
        // empty input list.
        val displayGroupsAndAttributes = mutableMapOf<AttributeDisplayGroup, List<AttributeDefinitionData>>()
        val attributesList = mutableListOf<AttributeDefinitionData>()

        // The group id is taken from Sequence once, and every attribute links back to it through
        // attributeDisplayGroupRelationship.
        val universalCustomFieldGroup = AttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.universal_custom_fields),
            groupSortOrder,
            formDefinitionId
        )

        universalCustomFieldList.forEachIndexed { index, cwFieldBase ->
            val fieldType = getFieldType(cwFieldBase)

            // A field with neither name nor alias is logged and skipped. If only one of them is
            // missing, the field is still added.
            if (cwFieldBase.fieldName == null && cwFieldBase.fieldAlias == null) {
                errorLog("Pelnetix custom field name and alias is null")
            } else {
                // A missing name gets a unique placeholder column from Sequence, and a present
                // name is lowercased. sequenceId falls back to the list index, and a null alias
                // gives an empty label and key. For example, codeType "ABC" becomes "cw_ct_abc".
                attributesList.add(
                    PelnetixConfig.createAttributeDefinition(
                        id = Sequence.nextValStr,
                        columnName = cwFieldBase.fieldName?.lowercase() ?: ("No Column Name ${Sequence.nextValStr}"),
                        label = cwFieldBase.fieldAlias ?: "",
                        sequenceId = cwFieldBase.sequenceId ?: index,
                        key = cwFieldBase.fieldAlias ?: "",
                        defaultValue = cwFieldBase.defaultValue,
                        cwCustomFieldType = cwFieldBase.codeType?.takeIf { it.isNotEmpty() }?.let { "cw_ct_${it.lowercase()}" }.orEmpty(),
                        lookupValue = cwFieldBase.useCodeDesc?.let { """{ "CodeType":"${it.name.lowercase()}"}""".trimIndent() },
                        fieldType = fieldType,
                        canUpdateMetadata = true,
                        isEditable = true,
                        relationshipDataMetaInformation = false,
                        displayGroupRelationship = formDefinitionId,
                        attributeDisplayGroupRelationship = universalCustomFieldGroup._id
                    )
                )
            }
        }

        displayGroupsAndAttributes[universalCustomFieldGroup] = attributesList
        return displayGroupsAndAttributes
    }

    /**
     * Logic to determine the field type based on the field name used in Pelnetix.
     * If field name has "NUM" in it, the field type is "FieldTypeDouble".
     * If field name has "DATE" in it, the field type is "FieldTypeDate".
     * Otherwise, the field type is "FieldTypeString".
     */
    private fun getFieldType(cwFieldBase: CWFieldBase): String {
        val fieldName = cwFieldBase.fieldName.orEmpty()
        return when {
            // NUM is tested before DATE, so a name containing both, e.g. "NUMDATE", becomes a
            // double. A null name falls through to string.
            fieldName.contains("NUM", ignoreCase = true) -> "FieldTypeDouble"
            fieldName.contains("DATE", ignoreCase = true) -> "FieldTypeDate"
            else -> "FieldTypeString"
        }
    }

    /**
     * Returns null if the numField is null or equals the Pelnetix default value -9999,
     * otherwise returns the numField unchanged.
     *
     * @param numField The numField that needs to be evaluated.
     */
    fun validateAndSetNumFieldValue(numField: Double?): Double? {
        return if (numField == null || numField == PELNETIX_UNIVERSAL_NUM_FIELD_DEFAULT_VALUE) {
            null
        } else {
            numField
        }
    }
}
