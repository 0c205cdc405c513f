package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Builds the attribute definitions for a work order's tasks: one hidden parent entry and a fixed
 * set of child fields under it.
 */
internal object TasksAttributeDefinitions {

    /**
     * Returns a one-element list holding the parent definition (field cw_tasks_json, type
     * FieldTypeTasks). It is hidden and read-only, and its maxLength is unbounded.
     */
    fun getTaskParentAttributeDefinition(
        formDefinitionId: String,
        displayGroupId: String,
        sortOrder: Int
    ): List<AttributeDefinitionData> {

        val taskParentAttributeDefinition = AttributeDefinitionData(
            active = true,
            label = "",
            displayGroupId = displayGroupId,
            fieldName = "cw_tasks_json",
            config = AttributeDefinitionData.Config(
                expandable = true
            ),
            defaultValue = "",
            hidden = true,
            readOnly = true,
            enabled = true,
            required = false,
            formDefinitionId = formDefinitionId,
            sequenceId = Sequence.nextValStr,
            maxLength = Long.MAX_VALUE,

            sortOrder = sortOrder.toLong(),

            fieldType = "FieldTypeTasks",
            version = 1L,
            normalizedWeight = 100.0
        )

        // This assignment replaces the expandable-only Config passed to the constructor. Change
        // settings here; edits to the constructor's config are overwritten.
        taskParentAttributeDefinition.config = AttributeDefinitionData.Config(
            multiple = true,

            editable = true,
            deletable = true,
            coded = false,
            required = false,
            expandable = true
        )

        return listOf(taskParentAttributeDefinition)
    }

    /**
     * Returns nine child definitions in add order, each with parentId set to parentAttribute.
     * Every entry reads Sequence.nextValStr for its own sequenceId.
     */
    fun getAttributeDefinitions(
        formDefinition: String,
        parentAttribute: AttributeDefinitionData
    ): List<AttributeDefinitionData> {

        val attributeDefinitionList = mutableListOf<AttributeDefinitionData>()
        // Every task attribute gets the same sort order.
        val note = 0L

        // Only task_description, task_status, wo_task_id and task_sid are left visible. The other
        // children are hidden.
        val taskDescription = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = "",
            hidden = false,
            required = false,
            fieldName = "task_description",
            defaultValue = "",
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 1000L,
            sortOrder = note + 1,
            fieldType = "FieldTypeString",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(taskDescription)

        // The localized string is used as both label and default value, so the text is fixed in
        // the language active when this runs.
        val assignedToName = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = text( SharedRes.strings.assigned_to),
            hidden = true,
            required = false,
            fieldName = "task_assigned_to_name",
            defaultValue = text( SharedRes.strings.assigned_to),
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 100L,
            sortOrder = note + 1,
            fieldType = "FieldTypeString",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(assignedToName)

        val actualStartDate = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = text( SharedRes.strings.actual_start),
            hidden = true,
            required = false,
            readOnly = true,
            enabled = true,
            fieldName = "task_actual_start_date",
            defaultValue = text( SharedRes.strings.actual_start),
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 50L,
            sortOrder = note + 1,
            fieldType = "FieldTypeDate",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(actualStartDate)

        // requiredIsValue must equal the fieldName of actualStartDate exactly, so renaming either
        // field breaks the link.
        val actualFinishDate = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = text( SharedRes.strings.actual_finish),
            hidden = true,
            required = false,
            readOnly = true,
            enabled = true,
            fieldName = "task_actual_finish_date",
            config = AttributeDefinitionData.Config(
                requiredIsValue = "task_actual_start_date"
            ),
            defaultValue = text( SharedRes.strings.actual_finish),
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 50L,
            sortOrder = note + 1,
            fieldType = "FieldTypeDate",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(actualFinishDate)

        // This type is CODED_VALUE, not a FieldType* name like the others. Anything matching on
        // field type must use this exact string.
        val taskResponse = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = text( SharedRes.strings.response),
            hidden = true,
            required = false,
            readOnly = true,
            enabled = true,
            fieldName = "task_response",
            defaultValue = text( SharedRes.strings.response),
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = Long.MAX_VALUE,
            sortOrder = note + 1,
            fieldType = "CODED_VALUE",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(taskResponse)

        val comment = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = text( SharedRes.strings.comments),
            hidden = true,
            required = false,
            readOnly = true,
            enabled = true,
            fieldName = "task_comments",
            defaultValue = text( SharedRes.strings.comments),
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = Long.MAX_VALUE,
            sortOrder = note + 1,
            fieldType = "FieldTypeString",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(comment)

        val taskStatus = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = text( SharedRes.strings.status),
            hidden = false,
            required = false,
            fieldName = "task_status",
            defaultValue = text( SharedRes.strings.status),
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 100L,
            sortOrder = note + 1,
            fieldType = "FieldTypeString",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(taskStatus)

        // wo_task_id and task_sid are integer fields with empty labels and empty default values.
        val workorderTaskId = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = "",
            hidden = false,
            required = false,
            fieldName = "wo_task_id",
            defaultValue = "",
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 100L,
            sortOrder = note + 1,
            fieldType = "FieldTypeInteger",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(workorderTaskId)

        val taskSid = AttributeDefinitionData(
            active = true,
            parentId = parentAttribute,
            label = "",
            hidden = false,
            required = false,
            fieldName = "task_sid",
            defaultValue = "",
            formDefinitionId = formDefinition,
            sequenceId = Sequence.nextValStr,
            maxLength = 100L,
            sortOrder = note + 1,
            fieldType = "FieldTypeInteger",
            normalizedWeight = 100.0
        )
        attributeDefinitionList.add(taskSid)

        return attributeDefinitionList
    }
}
