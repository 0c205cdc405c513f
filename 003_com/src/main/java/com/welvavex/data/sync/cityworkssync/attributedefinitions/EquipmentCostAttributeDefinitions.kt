/*
 * Builds the fixed set of child attribute definitions that describe one equipment cost entry under
 * a given parent attribute. A single call to getAttributeDefinitions creates twelve new
 * AttributeDefinitionData objects. They all share the caller's formDefinitionId and
 * parentAttribute, each takes its own id from Sequence.nextValStr, and each takes a sort position
 * from one local counter. Some definitions refer to others by column name: hours depends on the
 * asset column, and the finish date must fall after the start date. Renaming a column therefore
 * means updating those references too. The only input that changes the output beyond those shared
 * values is typeSource, which controls whether the asset attribute is visible.
 */
package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Holds no state of its own. Every call builds fresh definition objects, so callers never share
 * instances between forms.
 */
object EquipmentCostAttributeDefinitions {
    /**
     * Each call draws twelve values from Sequence.nextValStr, one per definition. Calling it twice
     * for the same form therefore yields two sets of definitions with different ids, not
     * duplicates of the same ids.
     */
    fun getAttributeDefinitions(
        formDefinitionId: String,
        parentAttribute: AttributeDefinitionData,
        typeSource: PelnetixDomainItemSource
    ): List<AttributeDefinitionData> {
        // The post-increment in each constructor call hands out positions in declaration order.
        // The cost id gets 0, crew 1, equipment 2, operator 3, hours 4, units 5, account 6, tasks
        // 7, start date 8, finish date 9 and status 10. The asset definition reads the counter
        // without incrementing it, so it gets 11.
        var sortOrder = 0L

        // Hidden from the user and defaulting to "0". It takes sort position 0 because it is
        // declared first, even though it is the tenth entry in the returned list.
        val equipmentCostId = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.equipment_cost_id),
            alias = text(SharedRes.strings.equipment_cost_id),
            columnName = "equipment_cost_id",
            fieldType = "FieldTypeInteger",
            isVisibleToEndUser = false,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = false,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 10L,
            sortOrder = sortOrder++,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            defaultValue = "0",
            parentAttribute = parentAttribute
        )
        // Adding child attributes for equipment
        val equipmentCrew = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.crew),
            alias = text(SharedRes.strings.crew),
            columnName = "equipment_crew",
            fieldType = "FieldTypeInteger",
            codedValueDomainName = "cw_equipment_crew",
            isMultiCodedValue = false,
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = true,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 10L,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
            sortOrder = sortOrder++,
        )

        // The config is assigned after construction here. The operator definition below passes an
        // identical Config through the constructor instead.
        equipmentCrew.config = AttributeDefinitionData.Config(isCodedValue = false, isFilterable = false)

        // Required and backed by the cw_equipment domain. No config is passed, so it keeps
        // whatever default Config the constructor supplies.
        val equipmentEquipment = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.equipment),
            alias = text(SharedRes.strings.equipment),
            columnName = "equipment_equipment",
            fieldType = "FieldTypeInteger",
            codedValueDomainName = "cw_equipment",
            isMultiCodedValue = false,
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = true,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 10L,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
            sortOrder = sortOrder++,
        )

        // Same shape as crew and equipment, but not required and backed by its own
        // cw_equipment_cost_operator domain.
        val equipmentOperator = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.operator),
            alias = text(SharedRes.strings.operator),
            columnName = "equipment_operator",
            fieldType = "FieldTypeInteger",
            codedValueDomainName = "cw_equipment_cost_operator",
            isMultiCodedValue = false,
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = false,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 10L,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
            sortOrder = sortOrder++,
            config = AttributeDefinitionData.Config(isCodedValue = false, isFilterable = false),
        )

        // The config's dependsOnColumnName must match the columnName of the asset definition built
        // near the end of this method, "equipment_cost_asset". Changing either string alone breaks
        // the link. The default "1.0" is stored as text, like every other defaultValue in this
        // method.
        val equipmentHours = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.hours),
            alias = text(SharedRes.strings.hours),
            columnName = "equipment_hours",
            fieldType = "FieldTypeDouble",
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = true,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 10L,
            defaultValue = "1.0",
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
            sortOrder = sortOrder++,
            config = AttributeDefinitionData.Config(
                dependsOnColumnName = "equipment_cost_asset",
                regEx = "0.0"
            ),
        )

        // Built the same way as hours, with a double type, required, and a "1.0" default. It has
        // no config, so it has no dependency on the asset column and no regEx.
        val equipmentUnits = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.units),
            alias = text(SharedRes.strings.units),
            columnName = "equipment_units",
            fieldType = "FieldTypeDouble",
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = true,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 10L,
            defaultValue = "1.0",
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
            sortOrder = sortOrder++,
        )

        // Unlike the other coded-domain fields it is stored as FieldTypeString, so the cw_account
        // values are kept as text rather than integers.
        val equipmentAccount = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.account),
            alias = text(SharedRes.strings.account),
            columnName = "equipment_account",
            fieldType = "FieldTypeString",
            codedValueDomainName = "cw_account",
            isMultiCodedValue = false,
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = false,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 10L,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
            sortOrder = sortOrder++,
            config = AttributeDefinitionData.Config(isCodedValue = false),
        )

        // Uses "CODED_VALUE" as its field type, with FieldTypeString given as the alternate type.
        // It allows several values at once, drawn from the equipment_tasks domain.
        val equipmentTasks = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.tasks),
            alias = text(SharedRes.strings.tasks),
            columnName = "equipment_tasks",
            fieldType = "CODED_VALUE",
            alternateFieldType = "FieldTypeString",
            isMultiCodedValue = true,
            codedValueDomainName = "equipment_tasks",
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = false,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 10L,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
            sortOrder = sortOrder++,
        )

        // Only show toast for MULTI_SELECT.
        val toastInfoMessage = mapOf(
            "MULTI_SELECT" to text(SharedRes.strings.hours_distributed_among_tasks)
        )

        // The backslash before each dollar sign stops Kotlin string interpolation, so the
        // templates keep literal placeholders such as ${wo_task_id}. For example, taskDisplayName
        // stays as the text "#${wo_task_id} ${task_description}". The placeholder names match the
        // two entries in taskDomainFields. The toast map has only a MULTI_SELECT key.
        equipmentTasks.setConfigObjectValue(
            AttributeDefinitionData.Config(
                addNumTasks = true,
                childFieldKey = "cw_tasks_json",
                taskDomainFields = listOf("wo_task_id", "task_description"),
                taskDisplayName = "#\${wo_task_id} \${task_description}",
                taskColumnName = "\${wo_task_id}",
                toastAttributeInfoMessage = toastInfoMessage
            )
        )

        // Required, with the text "now" as its default rather than a fixed date. Its length is 30
        // instead of the 10 used for the numeric fields.
        val equipmentStartDate = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.start_date),
            alias = text(SharedRes.strings.start_date),
            columnName = "equipment_start_date",
            fieldType = "FieldTypeDate",
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = true,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 30L,
            defaultValue = "now",
            sortOrder = sortOrder++,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
        )

        // Optional, with no default. The dateAfter setting names the start date by its column,
        // "equipment_start_date", so that string must stay equal to the start date definition's
        // columnName.
        val equipmentFinishDate = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.finish_date),
            alias = text(SharedRes.strings.finish_date),
            columnName = "equipment_finish_date",
            fieldType = "FieldTypeDate",
            isVisibleToEndUser = true,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = false,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 30L,
            defaultValue = null,
            config = AttributeDefinitionData.Config(dateAfter = "equipment_start_date"),
            sortOrder = sortOrder++,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
        )

        // Hidden and required. Its default comes from the ADDED entry of ChildAttributeStatus,
        // converted with toString. Its display name and alias are the raw column name rather than
        // a localized string, which fits a field the user never sees.
        val costStatus = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = "_status",
            alias = "_status",
            columnName = "_status",
            fieldType = "FieldTypeString",
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            isVisibleToEndUser = false,
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = true,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            length = 30L,
            sortOrder = sortOrder++,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            parentAttribute = parentAttribute,
        )

        // Visible only when the source is PELNETIX_WORKORDER. For every other source it still
        // exists but stays hidden.
        val assets = AttributeDefinitionData(
            id = Sequence.nextValStr,
            displayName = text(SharedRes.strings.entity),
            alias = text(SharedRes.strings.entity),
            columnName = "equipment_cost_asset",
            fieldType = "CODED_VALUE",
            isVisibleToEndUser = typeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER, // Only need asset reference if we are creating a record with a work order
            codedValueDomainName = "domain_item_child_assets",
            isEditableByEndUser = true,
            isEnabled = true,
            isRequired = false,
            attributeDefinitionOptions = 1L,
            width = 100.0,
            isSystemAttribute = true,
            formDefinitionId = formDefinitionId,
            length = 255L,
            parentAttribute = parentAttribute,
            sortOrder = sortOrder,
            isMultiCodedValue = false,
            config = AttributeDefinitionData.Config(
                childFieldKey = "assetToInspect",
                taskDomainFields = listOf("entityType", "entityUid"),
                taskDisplayName = "#\${entityType} \${entityUid}",
                taskColumnName = "{\"entityType\":\"\${entityType}\",\"entityUid\":\"\${entityUid}\"}"
            )
        )

        // The list order differs from the sortOrder values. Crew comes first here but has position
        // 1, and the cost id comes tenth but has position 0. Code that needs display order should
        // sort by sortOrder rather than rely on list position. Each of the twelve definitions
        // built above appears exactly once.
        return listOf(
            equipmentCrew,
            equipmentEquipment,
            equipmentOperator,
            equipmentHours,
            equipmentUnits,
            equipmentAccount,
            equipmentTasks,
            equipmentStartDate,
            equipmentFinishDate,
            equipmentCostId,
            costStatus,
            assets
        )
    }
}
