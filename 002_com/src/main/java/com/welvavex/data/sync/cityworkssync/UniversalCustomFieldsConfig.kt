/*
 * Turns a list of universal custom field definitions into one attribute display group and its
 * attribute definitions, returned together as a single-entry map. The group id is taken from an
 * existing group whose description equals the localized universal-custom-fields label, and
 * otherwise from a new Sequence value. Each field becomes an attribute whose type is inferred from
 * its name. Separately, numeric field values equal to the Pelnetix sentinel -9999 are mapped to
 * null.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.forms.AttributeDisplayGroup

object UniversalCustomFieldsConfig {

    /**
     * Compared by exact Double equality in validateAndSetNumFieldValue, so -9999.0 matches but
     * -9999.5 does not.
     */
    private const val PELNETIX_UNIVERSAL_NUM_FIELD_DEFAULT_VALUE = -9999.0

    fun createDisplayGroupAndAttributes(universalCustomFieldList: List<CWFieldBase>,formDefinitionId :String, groupSortOrder: Int, existingAttributeDisplayGroups: List<AttributeDisplayGroup> = emptyList()): Map<AttributeDisplayGroup,List<AttributeDefinitionData>> {
        val displayGroupsAndAttributes = mutableMapOf<AttributeDisplayGroup,List<AttributeDefinitionData>>()
        val attributesList = mutableListOf<AttributeDefinitionData>()
        // Passing the stored groups in lets a repeated call keep the same group id; without a
        // description match, a fresh id is drawn.
        val universalCustomFieldDisplayGroupId = existingAttributeDisplayGroups.find { it.description == text(SharedRes.strings.universal_custom_fields) }?._id ?: Sequence.nextValStr
        val universalCustomFieldGroup =   newAttributeDisplayGroup(
            universalCustomFieldDisplayGroupId,
            text(SharedRes.strings.universal_custom_fields),
            groupSortOrder.toLong(), formDefinitionId
        )
        // Fields with neither a name nor an alias are logged and skipped, so the result can be
        // shorter than the input; sortOrder falls back to the list index when sequenceId is null.
        universalCustomFieldList.forEachIndexed { index, universalCustomField ->
            val fieldType = getFieldType(universalCustomField)

            if (universalCustomField.fieldName != null || universalCustomField.fieldAlias != null) {
                // columnName is the lowercased fieldName, or a placeholder with a fresh sequence
                // value; a codeType such as ABC yields the reference table cw_ct_abc, and
                // useCodeDesc yields a small JSON object naming its lowercased code type.
                val universalCustomFieldAttribute = PelnetixConfig.createAttributeDefinition(
                    id = Sequence.nextValStr,
                    columnName = universalCustomField.fieldName?.lowercase() ?: "No Column Name ${Sequence.nextValStr}",
                    description = universalCustomField.fieldAlias ?: "",
                    sortOrder = universalCustomField.sequenceId ?: index,
                    aliasName = universalCustomField.fieldAlias ?: "",
                    defaultValue = universalCustomField.defaultValue,
                    referenceDataTable =  if (!universalCustomField.codeType.isNullOrEmpty()) "cw_ct_${universalCustomField.codeType?.lowercase()}" else "",
                    parseValueRegex =  if (universalCustomField.useCodeDesc != null) {
                        ("""{ "CodeType":"${universalCustomField.useCodeDesc?.name?.lowercase()}"}""").trimIndent()
                    } else {
                        null
                    },
                    0,
                    false,
                    true,
                    true,
                    type = fieldType,
                    formDefinitionId = formDefinitionId,
                    displayGroupId = universalCustomFieldGroup._id
                )
                attributesList.add(universalCustomFieldAttribute)
            }else {
                errorLog("Pelnetix custom field name and alias is null")
            }


        }
        // The map holds exactly one entry even when no attribute was built, so callers still
        // receive the group, paired with an empty list.
        displayGroupsAndAttributes[universalCustomFieldGroup]=attributesList
        return displayGroupsAndAttributes
    }

    /**
     * Checked in order: a name containing NUM in any case wins over DATE, so NUM_DATE1 is typed as
     * a double; a null name gives the string type.
     */
    private fun getFieldType(cwFieldBase: CWFieldBase) : String {
        return  if(cwFieldBase.fieldName?.contains("NUM", ignoreCase = true) == true) {
            "FieldTypeDouble"
        }else if(cwFieldBase.fieldName?.contains("DATE", ignoreCase = true) == true) {
            "FieldTypeDate"
        }else {
            "FieldTypeString"
        }

    }

    /**
     * Returns null for null input and for exactly -9999.0; any other value, for example 12.5,
     * passes through unchanged.
     */
    fun validateAndSetNumFieldValue (numField : Double?) : Double? {
        // The Pelnetix default value -9999 is treated as no value
        val value = if(numField?.equals(PELNETIX_UNIVERSAL_NUM_FIELD_DEFAULT_VALUE) == true) {
            null
        } else{
            numField
        }
        return value
    }
}
