/*
 * Builds the cost-entry attribute definitions for labor, equipment and material as lists of
 * AttributeDefinitionData, each marked as an active, non-required system field with a multi-entry
 * editor configuration. Each definition draws a new id from Sequence.getNextValStr, so repeated
 * calls never reuse the same definition objects or ids. Labor and equipment take their sort order
 * from a local counter, while material takes its sort order, visibility, summary fields and
 * page-one fields from the caller. Both methods return lists, so callers can join their results
 * directly.
 */
package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AddEditLabels
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.PageContentType
import com.welvavex.shared.resources.text
import com.welvavex.shared.resources.SharedRes

/**
 * Builds the JSON-type cost-entry field definitions:
 *
 * - **LaborJSON** — always included, optionally followed by an **EquipmentJSON** field when
 *   `addEquipmentAttributes` is true.
 * - **MaterialJSON** — when [isStoreroomLicensed] is true the fieldType is
 *   `FieldTypeStoreroomMaterials`; otherwise `FieldTypeJson`.
 */
@Suppress("LocalVariableName")
object CostsJsonAttributeDefinitions {

    /**
     * Returns the LaborJSON definition and, when [addEquipmentAttributes] is true, an
     * accompanying EquipmentJSON definition.
     */
    fun getELAttributeDefinitions(
        formDefinitionId: String,
        displayGroupId: String,
        addEquipmentAttributes: Boolean = true,
    ): List<AttributeDefinitionData> {
        // Post-incremented for each definition, so labor gets 0 and equipment gets 1; when
        // equipment is skipped only 0 is used. The counter restarts at 0 on every call and is not
        // offset by any caller input.
        var sortOrder: Long = 0L

        // Name and label both come from the same shared labor string, resolved when this method
        // runs. maxLength, version and widthPercent are fixed values shared by all three
        // definitions built here.
        val attributeDefinitionCWLaborJSON = AttributeDefinitionData(
            id = Sequence.getNextValStr(),
            name = SharedRes.strings.labor.text(),
            label = SharedRes.strings.labor.text(),
            fieldType = "FieldTypeJson",
            dataType = "cw_labor_json",
            sortOrder = sortOrder++,
            displayGroupId = displayGroupId,
            formDefinitionId = formDefinitionId,
            isRequired = false,
            isVisible = true,
            isActive = true,
            isReferenceDataReadOnly = true,
            isSystemField = true,
            maxLength = 10L,
            version = 1L,
            widthPercent = 100.0,
        ).apply {
            // Config is assigned in apply after construction rather than passed to the
            // constructor. The seven labor keys given as summaryDisplayFields keep the order
            // listed here.
            config = AttributeDefinitionData.Config(
                allowMultiple = true,
                hasEntryEditor = true,
                hasSummaryEditor = true,
                usesInlineEditor = true,
                isReadOnly = false,
                summaryDisplayFields = listOf(
                    "labor_employee",
                    "labor_start_date",
                    "labor_finish_date",
                    "labor_hours",
                    "labor_account",
                    "labor_description",
                    "labor_cost_asset"
                ),
            )
        }

        // A mutable list lets equipment be appended after labor, so labor is always the first
        // element.
        val attributeDefinitions = mutableListOf(attributeDefinitionCWLaborJSON)

        // The parameter defaults to true, so a caller that omits it gets both labor and equipment.
        if (addEquipmentAttributes) {
            // Built with the same flags as labor; only name, label, dataType, sortOrder (1) and
            // the summary fields differ.
            val attributeDefinitionCWEquipmentJSON = AttributeDefinitionData(
                id = Sequence.getNextValStr(),
                name = SharedRes.strings.equipment.text(),
                label = SharedRes.strings.equipment.text(),
                fieldType = "FieldTypeJson",
                dataType = "cw_equipment_json",
                sortOrder = sortOrder++,
                displayGroupId = displayGroupId,
                formDefinitionId = formDefinitionId,
                isRequired = false,
                isVisible = true,
                isActive = true,
                isReferenceDataReadOnly = true,
                isSystemField = true,
                maxLength = 10L,
                version = 1L,
                widthPercent = 100.0,
            ).apply {
                // Same editor flags as labor, with eight equipment keys as summary fields,
                // including units and operator.
                config = AttributeDefinitionData.Config(
                    allowMultiple = true,
                    hasEntryEditor = true,
                    hasSummaryEditor = true,
                    usesInlineEditor = true,
                    isReadOnly = false,
                    summaryDisplayFields = listOf(
                        "equipment_equipment",
                        "equipment_start_date",
                        "equipment_finish_date",
                        "equipment_hours",
                        "equipment_units",
                        "equipment_operator",
                        "equipment_account",
                        "equipment_cost_asset"
                    ),
                )
            }
            // Appended last, so the list is [labor, equipment] and follows the sortOrder values 0
            // and 1.
            attributeDefinitions.add(attributeDefinitionCWEquipmentJSON)
        }

        // The list holds one element when addEquipmentAttributes is false, otherwise two.
        return attributeDefinitions
    }

    /**
     * The Int sortOrder is widened to Long and visibility becomes isVisible. The nullable
     * summaryDisplayFields and pageFields are passed into the config unchanged, with no defaults
     * applied.
     */
    fun getMaterialAttributeDefinition(
        formDefinitionId: String,
        displayGroupId: String,
        sortOrder: Int,
        isStoreroomLicensed: Boolean,
        visibility: Boolean,
        summaryDisplayFields: List<String>?,
        pageFields: Map<String, List<String>>?,
    ): List<AttributeDefinitionData> {

        // For example, isStoreroomLicensed = true gives "FieldTypeStoreroomMaterials" and false
        // gives "FieldTypeJson"; the dataType stays "cw_material_json" either way.
        val attributeDefinitionCWMaterialJSON = AttributeDefinitionData(
            id = Sequence.getNextValStr(),
            name = SharedRes.strings.material.text(),
            label = SharedRes.strings.material.text(),
            fieldType = if (isStoreroomLicensed) {
                "FieldTypeStoreroomMaterials"
            } else {
                "FieldTypeJson"
            },
            dataType = "cw_material_json",
            sortOrder = sortOrder.toLong(),
            displayGroupId = displayGroupId,
            formDefinitionId = formDefinitionId,
            isRequired = false,
            isVisible = visibility,
            isActive = true,
            isReferenceDataReadOnly = true,
            isSystemField = true,
            maxLength = 10L,
            version = 1L,
            widthPercent = 100.0,
        ).apply {
            // Unlike labor and equipment, usesInlineEditor is not set here, so it keeps the Config
            // default. The flag is also copied into the config, so fieldType and config both carry
            // it. Pages are keyed "1" to "3": headers and nav buttons cover all three,
            // pageContents covers only "2" and "3", and page 1 is described by page1Fields.
            config = AttributeDefinitionData.Config(
                allowMultiple = true,
                hasEntryEditor = true,
                hasSummaryEditor = true,
                isReadOnly = false,
                summaryDisplayFields = summaryDisplayFields,
                isStoreroomLicensed = isStoreroomLicensed,
                pageHeaders = mapOf(
                    "1" to AddEditLabels(
                        prompt = SharedRes.strings.assign_material_source.text(),
                        actionText = SharedRes.strings.edit_material.text()
                    ),
                    "2" to AddEditLabels(
                        prompt = SharedRes.strings.add_material_costs.text(),
                        actionText = SharedRes.strings.edit_material.text()
                    ),
                    "3" to AddEditLabels(
                        prompt = SharedRes.strings.review_materials.text(),
                        actionText = SharedRes.strings.review_materials.text()
                    )
                ),
                navButtonText = mapOf(
                    "1" to AddEditLabels(
                        prompt = SharedRes.strings.next.text(),
                        actionText = SharedRes.strings.save.text()
                    ),
                    "2" to AddEditLabels(
                        prompt = SharedRes.strings.review_materials.text(),
                        actionText = SharedRes.strings.edit_material_cost.text()
                    ),
                    "3" to AddEditLabels(
                        prompt = SharedRes.strings.confirm_materials.text(),
                        actionText = SharedRes.strings.confirm_materials.text()
                    )
                ),
                page1Fields = pageFields,
                pageContents = mapOf(
                    "2" to PageContentType.MATERIAL_EDITOR,
                    "3" to PageContentType.CONFIRM_REVIEW,
                )
            )
        }

        // Wrapped in a single-element list to match the list return type of the labor and
        // equipment builder.
        return listOf(attributeDefinitionCWMaterialJSON)
    }
}
