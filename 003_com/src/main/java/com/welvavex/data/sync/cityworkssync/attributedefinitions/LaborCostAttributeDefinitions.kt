/*
 * Builds the fixed set of attribute definitions for a labor cost child form, all attached to one
 * parent attribute and one form definition. A single method creates thirteen
 * AttributeDefinitionData values in sequence. A local counter gives each one the next sort
 * position, and each id comes from Sequence.getNextValStr at the moment that value is created.
 * Some definitions point at others by name, such as the hours field tracking the entity field and
 * the finish date constrained by the start date. Only the required flag of the entity field
 * depends on the caller's PelnetixDomainItemSource.
 */
package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Holds no state, so every call builds a new list with new ids and sort positions that start again
 * at zero.
 */
object LaborCostAttributeDefinitions {
    /**
     * Builds every definition with the given formDefinitionId and parentAttribute. typeSource only
     * decides whether the entity attribute is required. Calling it twice for the same form gives a
     * second set of definitions, with ids drawn afresh from Sequence.
     */
    fun getAttributeDefinitions(
        formDefinitionId: String, parentAttribute: AttributeDefinitionData,
        typeSource: PelnetixDomainItemSource
    ): List<AttributeDefinitionData> {

        // Sort positions follow the order in which the attributes are created.
        var sortOrder = 0L
        // sortOrder++ passes the current value and then increments it, so this first definition
        // gets position 0. It is not required and is left out of the summary, and its initial
        // value is the string "0".
        val laborCostId = AttributeDefinitionData(
            name = "labor_cost_id",
            fieldTypeId = "FieldTypeInteger",
            canEdit = true,
            sqlTypeId = 1,
            recordAttribute = true,
            caption = text(SharedRes.strings.labor_cost_id),
            hint = text(SharedRes.strings.labor_cost_id),
            initialValue = "0",
            formDefinitionId = formDefinitionId,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            maxLength = 10,
            showInSummary = false,
            required = false,
            widthPercent = 100.0,
            sortOrder = sortOrder++
        )

        // Takes sort position 1. Its values come from the "cw_labor_crew" domain and it has no
        // label of its own.
        val laborCrew = AttributeDefinitionData(
            name = "labor_crew",
            fieldTypeId = "FieldTypeInteger",
            sqlTypeId = 1,
            attributeFieldDomain = "cw_labor_crew",
            showLabel = false,
            required = true,
            sortOrder = sortOrder++,
            caption = text(SharedRes.strings.crew),
            hint = text(SharedRes.strings.crew),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            maxLength = 10,
            showInSummary = true,
            widthPercent = 100.0,
            parentAttribute = parentAttribute
        ).apply {
            // Set after construction through apply, with search and value sorting turned off for
            // this crew picker.
            config = AttributeDefinitionData.Config(
                searchable = false,
                sortValues = false
            )
        }

        // Takes sort position 2 and draws its values from the "cw_employee" domain; like the crew
        // field, it is required and shown in the summary.
        val laborEmployee = AttributeDefinitionData(
            name = "labor_employee",
            fieldTypeId = "FieldTypeInteger",
            sqlTypeId = 1,
            attributeFieldDomain = "cw_employee",
            showLabel = false,
            required = true,
            sortOrder = sortOrder++,
            caption = text(SharedRes.strings.employee),
            hint = text(SharedRes.strings.employee),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            maxLength = 10,
            showInSummary = true,
            widthPercent = 100.0,
            parentAttribute = parentAttribute
        )

        // Takes sort position 3. The initial value is a JSON array string holding the one entry
        // "Regular", which matches the multi-select config set below.
        val laborJobCodes = AttributeDefinitionData(
            name = "labor_job_codes",
            fieldTypeId = "FieldTypeString",
            sqlTypeId = 1,
            required = true,
            caption = text(SharedRes.strings.job_code),
            hint = text(SharedRes.strings.job_code),
            initialValue = "[\"Regular\"]",
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            sortOrder = sortOrder++,
            attributeFieldDomain = "labor_job_codes",
            maxLength = 10,
            showInSummary = false,
            widthPercent = 100.0,
            showLabel = true
        ).apply {
            // Assigned in apply, so it replaces any config the constructor set; multiSelect lets
            // the field hold several job codes, and the values keep the domain's order.
            configObjectValue = AttributeDefinitionData.Config(
                multiSelect = true,
                sortValues = false
            )
        }

        // Takes sort position 4 and defaults to 1.0 hours with a floor of "0.0". The track field
        // names "labor_cost_asset", which is the name of the entity attribute built last in this
        // method.
        val laborHours = AttributeDefinitionData(
            name = "labor_hours",
            fieldTypeId = "FieldTypeDouble",
            sqlTypeId = 1,
            required = true,
            caption = text(SharedRes.strings.hours),
            hint = text(SharedRes.strings.hours),
            initialValue = "1.0",
            configObjectValue = AttributeDefinitionData.Config(
                attributeFieldDomainTrackField1 = "labor_cost_asset",
                isFloatField = true,
                minValue = "0.0",
            ),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            maxLength = 10,
            showInSummary = true,
            widthPercent = 100.0,
            sortOrder = sortOrder++
        )

        // Takes sort position 5 from the "cw_labor_rates" domain and, like job codes, starts as
        // the JSON array ["Regular"].
        val laborRates = AttributeDefinitionData(
            name = "labor_rates",
            fieldTypeId = "FieldTypeString",
            sqlTypeId = 1,
            attributeFieldDomain = "cw_labor_rates",
            showLabel = true,
            required = true,
            sortOrder = sortOrder++,
            caption = text(SharedRes.strings.rates),
            hint = text(SharedRes.strings.rates),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            maxLength = 10,
            showInSummary = true,
            widthPercent = 100.0,
            initialValue = "[\"Regular\"]",
        ).apply {
            configObjectValue = AttributeDefinitionData.Config(
                multiSelect = true,
                sortValues = false
            )
        }

        // Takes sort position 6. The type is CODED_VALUE, and the domain source string
        // "FieldTypeString" is passed separately as attributeFieldDomainSource.
        val laborTask = AttributeDefinitionData(
            name = "labor_tasks",
            fieldTypeId = "CODED_VALUE",
            sqlTypeId = 1,
            attributeFieldDomain = "labor_tasks",
            attributeFieldDomainSource = "FieldTypeString",
            required = true,
            sortOrder = sortOrder++,
            caption = text(SharedRes.strings.tasks),
            hint = text(SharedRes.strings.tasks),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            maxLength = 10,
            showInSummary = false,
            widthPercent = 100.0,
            showLabel = true
        ).apply {
            // The escaped dollar signs keep Kotlin from interpolating, so the templates hold
            // literal ${wo_task_id} and ${task_description} placeholders. For a task with id 12
            // and description "Flush", the description template would read "#12 Flush". The toast
            // text is keyed by "MULTI_SELECT".
            configObjectValue = AttributeDefinitionData.Config(
                multiSelect = true,
                viewObjectName = "cw_tasks_json",
                viewObjectShowFields = listOf("wo_task_id", "task_description"),
                entityDescriptionTemplate = "#\${wo_task_id} \${task_description}",
                viewObjectKeyFields = "\${wo_task_id}",
                toastInfoMessage = mapOf(
                    "MULTI_SELECT" to text(
                        SharedRes.strings.hours_distributed_among_tasks
                    )
                )
            )
        }

        // Takes sort position 7 from the "cw_account" domain; it is required but left out of the
        // summary.
        val laborAccount = AttributeDefinitionData(
            name = "labor_account",
            fieldTypeId = "FieldTypeString",
            sqlTypeId = 1,
            attributeFieldDomain = "cw_account",
            showLabel = false,
            required = true,
            sortOrder = sortOrder++,
            caption = text(SharedRes.strings.account),
            hint = text(SharedRes.strings.account),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            maxLength = 10,
            showInSummary = false,
            widthPercent = 100.0,
            parentAttribute = parentAttribute
        ).apply {
            // Only search is turned off here; sortValues is not set, unlike the crew and job code
            // configs.
            configObjectValue = AttributeDefinitionData.Config(
                searchable = false
            )
        }

        // Takes sort position 8 with initial value "now" and a max length of 255, while the finish
        // date uses 30.
        val laborStartDate = AttributeDefinitionData(
            name = "labor_start_date",
            fieldTypeId = "FieldTypeDate",
            sqlTypeId = 1,
            required = true,
            caption = text(SharedRes.strings.start_date),
            hint = text(SharedRes.strings.start_date),
            formDefinitionId = formDefinitionId,
            initialValue = "now",
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            maxLength = 255,
            showInSummary = true,
            widthPercent = 100.0,
            sortOrder = sortOrder++
        )

        // Takes sort position 9. dateConstraint names "labor_start_date" by its string, so
        // renaming the start date attribute would break this link.
        val laborFinishDate = AttributeDefinitionData(
            name = "labor_finish_date",
            fieldTypeId = "FieldTypeDate",
            sqlTypeId = 1,
            required = true,
            caption = text(SharedRes.strings.finish_date),
            hint = text(SharedRes.strings.finish_date),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            maxLength = 30,
            showInSummary = false,
            widthPercent = 100.0,
            configObjectValue = AttributeDefinitionData.Config(
                dateConstraint = "labor_start_date"
            ),
            sortOrder = sortOrder++
        )

        // Takes sort position 10 as a required free-text field of up to 255 characters.
        val laborDescription = AttributeDefinitionData(
            name = "labor_description",
            fieldTypeId = "FieldTypeString",
            sqlTypeId = 1,
            required = true,
            caption = text(SharedRes.strings.description),
            hint = text(SharedRes.strings.description),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            recordAttribute = true,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            maxLength = 255,
            showInSummary = false,
            widthPercent = 100.0,
            sortOrder = sortOrder++
        )

        // The same string serves as name, caption and hint, so this column shows its raw name and
        // no localized text.
        val columnName = "_status"
        // Takes sort position 11. The initial value is the string form of
        // ChildAttributeStatus.ADDED, so a new labor row starts in the added state.
        val laborChildStatus = AttributeDefinitionData(
            name = columnName,
            fieldTypeId = "FieldTypeString",
            sqlTypeId = 1,
            visible = true,
            id = Sequence.getNextValStr(),
            parentAttribute = parentAttribute,
            canEdit = true,
            recordAttribute = true,
            caption = columnName,
            hint = columnName,
            initialValue = ChildAttributeStatus.ADDED.toString(),
            formDefinitionId = formDefinitionId,
            maxLength = 255,
            showInSummary = false,
            required = false,
            widthPercent = 100.0,
            sortOrder = sortOrder++,
        )

        // Takes sort position 12, the last one, so the counter ends at 13 unused. Its name
        // "labor_cost_asset" is the target of the hours field's track setting.
        val assetsAttribute = AttributeDefinitionData(
            sqlTypeId = 1,
            attributeFieldDomain = "domain_item_child_assets",
            showLabel = false,
            // Entities are only required for labor on work orders.
            required = typeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER,
            sortOrder = sortOrder++,
            name = "labor_cost_asset",
            caption = text(SharedRes.strings.entity),
            hint = text(SharedRes.strings.entity),
            formDefinitionId = formDefinitionId,
            canEdit = true,
            visible = true,
            recordAttribute = true,
            id = Sequence.getNextValStr(),
            maxLength = 255,
            showInSummary = false,
            widthPercent = 100.0,
            fieldTypeId = "CODED_VALUE",
            parentAttribute = parentAttribute,
            configObjectValue = AttributeDefinitionData.Config(
                viewObjectName = "assetToInspect",
                viewObjectShowFields = listOf("entityType", "entityUid"),
                viewObjectKeyFields = "{\"entityType\":\"\${entityType}\",\"entityUid\":\"\${entityUid}\"}",
                entityDescriptionTemplate = "#\${entityType} \${entityUid}",
            )
        )

        // The list order differs from sortOrder: labor_cost_id has position 0 and _status has
        // position 11, yet both come last. Every argument is non-null, so all thirteen definitions
        // are returned.
        return listOfNotNull(
            laborCrew,
            laborEmployee,
            laborJobCodes,
            laborHours, laborRates,
            laborTask, laborAccount,
            laborStartDate, laborFinishDate,
            laborDescription, assetsAttribute, laborCostId, laborChildStatus
        )
    }
}
