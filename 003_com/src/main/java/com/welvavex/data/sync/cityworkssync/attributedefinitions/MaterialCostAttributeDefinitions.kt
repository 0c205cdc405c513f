/*
 * Builds the fixed set of system-defined attribute definitions for a material cost entry that sits
 * under a given parent attribute, with all of them rooted at the same form definition. The single
 * method creates each definition as a local value, attaches a Config either in the constructor or
 * right after it, and returns them in one list. The storeroom license flag switches visibility
 * between pairs of fields: crew and material on one side, storeroom and the storeroom stock picker
 * on the other. The only state is a local display-order counter, so each call starts fresh and
 * shares nothing with other calls.
 */
package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Stateless holder, so callers use the one method directly and get new definition objects on every
 * call.
 */
internal object MaterialCostAttributeDefinitions {

    /**
     * Every definition gets the same formDefinition as rootPath and the same parentAttribute, and
     * is marked systemDefined. Each one reads Sequence.nextValStr for its own sequenceId.
     * typeSource only decides whether the asset field is hidden.
     */
    fun getAttributeDefinitions(
        formDefinition: String,
        parentAttribute: AttributeDefinitionData,
        typeSource: PelnetixDomainItemSource,
        isStoreroomLicensed: Boolean
    ): List<AttributeDefinitionData> {
        // Post-incremented by every definition except the invisible stock-items field. That gives
        // materialCostId 0, crew 1, storeroomStockField 2, storeroom 3, account 4, material 5,
        // date 6, units 7, status 8, asset 9 and tasks 10.
        var sortOrder = 0L

        // The id field is given no columnName and is not an initial drop. It starts at "0" and
        // takes display order 0.
        val materialCostId = AttributeDefinitionData(
            systemDefined = true,
            key = "material_cost_id",
            attributeLabel = text(SharedRes.strings.material_cost_id),
            displayName = text(SharedRes.strings.material_cost_id),
            isHidden = false,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 10,
            isInitialDrop = false,
            fieldType = "FieldTypeInteger",
            displayOrder = sortOrder++,
            defaultValue = "0",
            parentAttribute = parentAttribute,
            multiplicity = 1,
            precision = 100.0
        )

        // Takes a fixed displayOrder of 0L rather than the counter, so it shares 0 with
        // materialCostId and does not shift later fields.
        val materialStockItemsInvisible = AttributeDefinitionData(
            systemDefined = true,
            raniSelect = false,
            key = "material_storeroom_invisible",
            attributeLabel = text(SharedRes.strings.storeroom_stock_invisible),
            displayName = text(SharedRes.strings.storeroom_stock_invisible),
            isHidden = false,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 10,
            columnName = null,
            isInitialDrop = true,
            parentAttribute = parentAttribute,
            displayOrder = 0L,
            fieldType = "FieldTypeStockItems",
            multiplicity = 1,
            precision = 100.0
        )
        // The Config is set after construction and hides the field, while the constructor itself
        // passes isHidden = false.
        materialStockItemsInvisible.config = AttributeDefinitionData.Config(hidden = true)

        // Visible only when the storeroom is licensed, which is the opposite of storeroom and
        // storeroomStockField below.
        val crew = AttributeDefinitionData(
            systemDefined = true,
            raniSelect = false,
            key = "material_crew",
            attributeLabel = text(SharedRes.strings.crew),
            displayName = text(SharedRes.strings.crew),
            isHidden = !isStoreroomLicensed,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 10,
            columnName = "cw_material_crew",
            isInitialDrop = true,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "FieldTypeInteger",
            multiplicity = 1,
            precision = 100.0
        )
        // Replaces any Config the constructor set, turning off splitting and keeping the field
        // editable.
        crew.config = AttributeDefinitionData.Config(splittableOverride = false, readOnly = false)

        // Hidden when licensed, yet it reuses the "cw_material" column that material uses when
        // licensed. Either way, only one of the two fields that write "cw_material" is visible.
        val storeroomStockField = AttributeDefinitionData(
            systemDefined = true,
            raniSelect = false,
            key = "material_storeroom_stock",
            attributeLabel = text(SharedRes.strings.materials),
            displayName = text(SharedRes.strings.materials),
            isHidden = isStoreroomLicensed,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 10,
            columnName = "cw_material",
            isInitialDrop = true,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "FieldTypeChoiceWithInput",
            multiplicity = 1,
            precision = 100.0
        )
        // storeroomEnabled copies the license flag, and the association label reuses the materials
        // text shown as the field label.
        storeroomStockField.config = AttributeDefinitionData.Config(
            splittableOverride = false,
            storeroomEnabled = isStoreroomLicensed,
            associateOverrideLabel = text(SharedRes.strings.materials)
        )

        // The only field here that both follows the license flag and is unlocked. It is hidden
        // when licensed and stored in "cw_crew_storeroom".
        val storeroom = AttributeDefinitionData(
            systemDefined = true,
            raniSelect = false,
            key = "material_storeroom",
            attributeLabel = text(SharedRes.strings.storeroom),
            displayName = text(SharedRes.strings.storeroom),
            isHidden = isStoreroomLicensed,
            isLocked = false,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 10,
            columnName = "cw_crew_storeroom",
            isInitialDrop = true,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "FieldTypeString",
            multiplicity = 1,
            precision = 100.0
        )
        // Uses the same post-construction pattern as crew: splitting is turned off and the field
        // is left editable.
        storeroom.config = AttributeDefinitionData.Config(splittableOverride = false, readOnly = false)

        // Built ahead of time and passed through the constructor, unlike the fields whose config
        // is assigned afterwards.
        val accountConfig =
            AttributeDefinitionData.Config(
                splittableOverride = false
            )

        // Always hidden and not an initial drop, whatever the license or source type.
        val account = AttributeDefinitionData(
            systemDefined = true,
            raniSelect = false,
            config = accountConfig,
            key = "material_account",
            attributeLabel = text(SharedRes.strings.account),
            displayName = text(SharedRes.strings.account),
            isHidden = true,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 10,
            columnName = "cw_account",
            isInitialDrop = false,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "FieldTypeString",
            multiplicity = 1,
            precision = 100.0
        )

        // Shares the "cw_material" column with storeroomStockField but is shown only when licensed
        // and is typed as an integer.
        val material = AttributeDefinitionData(
            systemDefined = true,
            raniSelect = false,
            key = "material_material",
            attributeLabel = text(SharedRes.strings.material),
            displayName = text(SharedRes.strings.material),
            isHidden = !isStoreroomLicensed,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 10,
            columnName = "cw_material",
            isInitialDrop = true,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "FieldTypeInteger",
            multiplicity = 1,
            precision = 100.0
        )

        // Always hidden, defaults to the literal "now", and allows up to 30 characters instead of
        // 10.
        val date = AttributeDefinitionData(
            systemDefined = true,
            key = "material_date",
            attributeLabel = text(SharedRes.strings.date),
            displayName = text(SharedRes.strings.date),
            isHidden = true,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 30,
            isInitialDrop = true,
            parentAttribute = parentAttribute,
            defaultValue = "now",
            fieldType = "FieldTypeDate",
            multiplicity = 1,
            precision = 100.0,
            displayOrder = sortOrder++
        )

        // Hidden double-typed quantity that defaults to "1.0", so a new entry counts one unit
        // unless it is changed.
        val units = AttributeDefinitionData(
            systemDefined = true,
            key = "material_units",
            attributeLabel = text(SharedRes.strings.units),
            displayName = text(SharedRes.strings.units),
            isHidden = true,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 10,
            isInitialDrop = true,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "FieldTypeDouble",
            multiplicity = 1,
            defaultValue = "1.0",
            precision = 100.0
        )

        // The raw column name also serves as key, label and display name, so this field uses no
        // localized text.
        val statusColumn = "_status"
        // Its default is the string form of ChildAttributeStatus.ADDED, which marks entries built
        // from this definition as added.
        val status = AttributeDefinitionData(
            systemDefined = true,
            key = statusColumn,
            attributeLabel = statusColumn,
            displayName = statusColumn,
            isHidden = false,
            isLocked = true,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 30,
            isInitialDrop = true,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "FieldTypeString",
            multiplicity = 1,
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            precision = 100.0
        )

        // The asset picker is hidden only when the source is a work order and is shown for every
        // other PelnetixDomainItemSource.
        val isAsset = typeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER
        // The dropdown reads from "assetToInspect" and requires entityType and entityUid. Because
        // the backslash escapes each dollar sign, the format strings keep literal ${entityType}
        // and ${entityUid} placeholders instead of Kotlin interpolating them here. The field is
        // unlocked, allows 255 characters, and is stored in "domain_item_child_assets".
        val asset = AttributeDefinitionData(
            systemDefined = true,
            raniSelect = true,
            key = "material_cost_asset",
            attributeLabel = text(SharedRes.strings.asset),
            displayName = text(SharedRes.strings.asset),
            isHidden = isAsset,
            isLocked = false,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 255,
            columnName = "domain_item_child_assets",
            isInitialDrop = false,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "FieldTypeString",
            multiplicity = 1,
            precision = 100.0,
            config = AttributeDefinitionData.Config(
                associateOverrideLabel = text(SharedRes.strings.associate_costs),
                alternateDropdownSource = "assetToInspect",
                requiredAlternateSourceAttributes = listOf("entityType", "entityUid"),
                alternateDropdownValueFormat = "#\${entityType} \${entityUid}",
                alternateDropdownValueFormatExtra = "{\"entityType\":\"\${entityType}\",\"entityUid\":\"\${entityUid}\"}",
                splittableOverride = isStoreroomLicensed,
                splittableOverrideLabel = if (isStoreroomLicensed) {
                    // The splittable-material hint exists only when the storeroom is licensed,
                    // matching splittableOverride above.
                    text(SharedRes.strings.splittable_material_info)
                } else {
                    // With no license, splitting is off, so there is no label to show.
                    null
                },
                localOverride = true,
                localOverrideLabel = text(SharedRes.strings.select_one_asset_for_this_item),
                associateOverrideDataType = text(SharedRes.strings.asset)
            )
        )

        // Keyed by "MULTI_SELECT" and "SINGLE_SELECT", with each key paired to the message for
        // spreading materials across tasks or assigning them to one task. The map is passed to the
        // tasks config as splittableOverrideToastInfoMessage.
        val toastInfoMessage = mapOf(
            "MULTI_SELECT" to text(SharedRes.strings.materials_distributed_among_tasks),
            "SINGLE_SELECT" to text(SharedRes.strings.materials_assigned_to_task),
        )
        // Always hidden and unlocked. Its fieldType is "CODED_VALUE" and its sheetedOption is
        // "FieldTypeString", and it is stored under the same name as its key.
        val tasks = AttributeDefinitionData(
            systemDefined = true,
            raniSelect = true,
            key = "material_cost_task",
            attributeLabel = text(SharedRes.strings.tasks),
            displayName = text(SharedRes.strings.tasks),
            isHidden = true,
            isLocked = false,
            isOfflineVisible = true,
            rootPath = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 255,
            columnName = "material_cost_task",
            isInitialDrop = false,
            parentAttribute = parentAttribute,
            displayOrder = sortOrder++,
            fieldType = "CODED_VALUE",
            sheetedOption = "FieldTypeString",
            multiplicity = 1,
            precision = 100.0
        )
        // The config is attached through setConfigObjectValue rather than the config property.
        // Options come from "cw_tasks_json" and need wo_task_id and task_description, and each
        // option is formatted from the literal "#${wo_task_id} ${task_description}" template.
        tasks.setConfigObjectValue(
            AttributeDefinitionData.Config(
                reorderable = true,
                alternateDropdownValueFormat = "#\${wo_task_id} \${task_description}",
                alternateDropdownValueFormatExtra = "\${wo_task_id}",
                associateOverrideLabel = text(SharedRes.strings.associate_costs),
                associateOverrideDataType = text(SharedRes.strings.task),
                splittableOverrideToastInfoMessage = toastInfoMessage,
                alternateDropdownSource = "cw_tasks_json",
                localOverride = true,
                localOverrideLabel = text(SharedRes.strings.select_one_task_for_this_item),
                requiredAlternateSourceAttributes = listOf("wo_task_id", "task_description")
            )
        )

        // The list order is not the display order: storeroom (3) comes before storeroomStockField
        // (2), and units (7) comes before account (4) and date (6). Any code that needs display
        // order must sort by displayOrder rather than by position.
        return listOf(
            materialCostId,
            crew,
            storeroom,
            storeroomStockField,
            materialStockItemsInvisible,
            material,
            units,
            account,
            date,
            status,
            asset,
            tasks
        )
    }
}
