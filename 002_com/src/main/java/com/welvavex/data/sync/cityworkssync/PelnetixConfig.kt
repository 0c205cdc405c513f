/*
 * Builds AttributeDefinitionData from named arguments with defaults, adjusting the config for
 * weather columns before copying fields across. Callers pass only what differs from the defaults.
 * By default a field is a mandatory, visible, supported, read-only string of length 50. The Int
 * sortOrder and length are widened to Long.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.getSubWeatherType
import com.welvavex.data.repository.attributedefinition.isWeatherField
import com.welvavex.data.repository.attributedefinition.setupWeatherConstraints
import com.welvavex.data.repository.domainitem.FieldType

object PelnetixConfig {
    /**
     * Several names change on the way: parent becomes parentId, displayGroupId becomes
     * attributeDisplayGroup, and each isX flag fills the matching field without the prefix. For
     * example, sortOrder 3 with the default length gives 3L and 50L.
     */
    fun createAttributeDefinition(
        id: String,
        columnName: String,
        description: String,
        sortOrder: Int,
        aliasName: String,
        defaultValue: String? = null,
        referenceDataTable: String? = null,
        parseValueRegex: String? = null,
        length: Int = 50,
        isMandatory: Boolean = true,
        isEditable: Boolean = false,
        isEditableInEditMode: Boolean = false,
        standout: Boolean = false,
        isServerControlled: Boolean = false,
        type: String = FieldType.FieldTypeString.toString(),
        visibility: Boolean = true,
        isAllowMultiSelect: Boolean = false,
        formDefinitionId: String? = null,
        displayGroupId: String? = null,
        parent: String? = null,
        supported: Boolean = true,
        config: AttributeDefinitionData.Config? = null
    ): AttributeDefinitionData {
        // Only weather columns get a changed config: isWeatherField chooses the case, and
        // getSubWeatherType supplies the subtype passed to setupWeatherConstraints.
        val modifiedConfig = when {
            // The safe call skips setup when config is null, so a weather column with no config
            // still gets a null config.
            isWeatherField(columnName) -> config?.setupWeatherConstraints(getSubWeatherType(columnName))
            else -> config
        }
        // A null formDefinitionId becomes "". type fills both originalType and type, and the
        // definition is always active.
        return AttributeDefinitionData(
            columnName = columnName,
            description = description,
            defaultValue = defaultValue,
            supported = supported,
            parentId = parent,
            aliasName = aliasName,
            editableInEditMode = isEditableInEditMode,
            standout = standout,
            formdefinition = formDefinitionId ?: "",
            sortOrder = sortOrder.toLong(),
            config = modifiedConfig,
            editable = isEditable,
            attributeDisplayGroup = displayGroupId,
            mandatory = isMandatory,
            parseValueRegex = parseValueRegex,
            referenceDataTable = referenceDataTable,
            id = id,
            allowMultiSelect = isAllowMultiSelect,
            serverControlled = isServerControlled,
            visibility = visibility,
            originalType = type,
            type = type,
            length = length.toLong(),
            active = true
        )
    }

}
