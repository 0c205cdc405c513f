/*
 * Builds the form field definitions for a tasks section: one parent definition of type
 * FieldTypeTasks stored under cw_tasks_json, and nine child definitions that point back to a
 * parent. getTaskParentAttributeDefinition makes the parent with a display group and sort order
 * chosen by the caller. getAttributeDefinitions attaches its children to whatever parent
 * definition it is given and returns them in a fixed list. Each child names the JSON key it reads,
 * such as task_actual_start_date, its field type, and whether it is shown or editable. Visible
 * children take localized labels from SharedRes, while most hidden ones carry empty labels.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object TasksAttributeDefinitions {

    /**
     * Wraps the single parent in a list. sortOrder is widened to the Long ordinal, so 3 becomes
     * 3L. displayGroupId is the only place in this object where a display group is set, because
     * the children leave it unset.
     */
    fun getTaskParentAttributeDefinition(formDefinitionId: String,
                                         displayGroupId: String,
                                         sortOrder: Int
    ): List<AttributeDefinitionData> {
        // The parent requires at least one child (minNumberOfChild 1) and has Long.MAX_VALUE as
        // its upper limit on children.
        val taskParent = AttributeDefinitionData(
            isActive = true,
            displayName = "",
            displayGroup = displayGroupId,
            jsonColumnName = "cw_tasks_json",
            label = "",
            isEditable = true,
            isUpdatable = true,
            formDefinitionId = formDefinitionId,
            sequence = Sequence.nextValStr,
            maxNumberOfChild = Long.MAX_VALUE,
            isDeleted = false,
            ordinal = sortOrder.toLong(),
            fieldType = "FieldTypeTasks",
            minNumberOfChild = 1L,
            isVisible = true,
            watchInterval = 100.0
        ).apply {
            // Config is assigned inside apply after the object is built, not passed to the
            // constructor as it is for actualFinishDate below. It turns on remarks, filter/sort
            // and adding, and leaves the section writable and enabled.
            config = AttributeDefinitionData.Config(
                showRemarks = true,
                enableFilterSort = true,
                allowAdd = true,
                isReadOnly = false,
                isDisabled = false
            )
        }
        return listOf(taskParent)
    }

    /**
     * Every returned child has parent set to parentAttribute and formDefinitionId set to
     * formDefinition. The list order matches the order in which the definitions are created.
     */
    fun getAttributeDefinitions(formDefinition: String, parentAttribute: AttributeDefinitionData): List<AttributeDefinitionData> {
        // ordinal is a fixed 0L, so each ordinal + 1 below evaluates to 1 for all nine children.
        val ordinal = 0L
        // This is a hidden string column for the task description with empty label and display
        // name, and it does not set isEditable.
        val taskDescription = AttributeDefinitionData(
            isActive = true,
            displayName = "",
            jsonColumnName = "task_description",
            label = "",
            formDefinitionId = formDefinition,
            sequence = Sequence.nextValStr,
            maxNumberOfChild = 1000L,
            isDeleted = false,
            parent = parentAttribute,
            ordinal = ordinal + 1,
            fieldType = "FieldTypeString",
            isVisible = false,
            watchInterval = 100.0
        )
        val assignedToName = AttributeDefinitionData(
            sequence = Sequence.nextValStr,
            label = SharedRes.strings.assigned_to.text(),
            displayName = SharedRes.strings.assigned_to.text(),
            isActive = true,
            jsonColumnName = "task_assigned_to_name",
            formDefinitionId = formDefinition,
            maxNumberOfChild = 100L,
            isDeleted = false,
            parent = parentAttribute,
            ordinal = ordinal + 1,
            fieldType = "FieldTypeString",
            isVisible = true,
            watchInterval = 100.0
        )
        // The start date, finish date, response and comments are the only children with isEditable
        // and isUpdatable set to true.
        val actualStartDate = AttributeDefinitionData(
            sequence = Sequence.nextValStr,
            label = SharedRes.strings.actual_start.text(),
            displayName = SharedRes.strings.actual_start.text(),
            isActive = true,
            jsonColumnName = "task_actual_start_date",
            isEditable = true,
            isUpdatable = true,
            formDefinitionId = formDefinition,
            maxNumberOfChild = 50L,
            isDeleted = false,
            parent = parentAttribute,
            ordinal = ordinal + 1,
            fieldType = "FieldTypeDate",
            isVisible = true,
            watchInterval = 100.0
        )
        // dependentFields holds the jsonColumnName of actualStartDate, which ties this finish date
        // to the start date column.
        val actualFinishDate = AttributeDefinitionData(
            sequence = Sequence.nextValStr,
            label = SharedRes.strings.actual_finish.text(),
            displayName = SharedRes.strings.actual_finish.text(),
            ordinal = ordinal + 1,
            config = AttributeDefinitionData.Config(
                dependentFields = "task_actual_start_date"
            ),
            isActive = true,
            jsonColumnName = "task_actual_finish_date",
            isEditable = true,
            isUpdatable = true,
            formDefinitionId = formDefinition,
            maxNumberOfChild = 50L,
            isDeleted = false,
            parent = parentAttribute,
            fieldType = "FieldTypeDate",
            isVisible = true,
            watchInterval = 100.0
        )

        // Every other child uses a FieldType-prefixed name, but this one uses CODED_VALUE as its
        // field type. It also has Long.MAX_VALUE as its child limit.
        val taskResponse = AttributeDefinitionData(
            sequence = Sequence.nextValStr,
            label = SharedRes.strings.response.text(),
            displayName = SharedRes.strings.response.text(),
            isActive = true,
            jsonColumnName = "task_response",
            isEditable = true,
            isUpdatable = true,
            formDefinitionId = formDefinition,
            maxNumberOfChild = Long.MAX_VALUE,
            isDeleted = false,
            parent = parentAttribute,
            ordinal = ordinal + 1,
            fieldType = "CODED_VALUE",
            isVisible = true,
            watchInterval = 100.0
        )

        val taskComment = AttributeDefinitionData(
            sequence = Sequence.nextValStr,
            label = SharedRes.strings.comments.text(),
            displayName = SharedRes.strings.comments.text(),
            isActive = true,
            jsonColumnName = "task_comments",
            isEditable = true,
            isUpdatable = true,
            formDefinitionId = formDefinition,
            maxNumberOfChild = Long.MAX_VALUE,
            isDeleted = false,
            parent = parentAttribute,
            ordinal = ordinal + 1,
            fieldType = "FieldTypeString",
            isVisible = true,
            watchInterval = 100.0
        )

        // Status gets a localized label but stays hidden (isVisible false) and is not marked
        // editable.
        val taskStatus = AttributeDefinitionData(
            sequence = Sequence.nextValStr,
            label = SharedRes.strings.status.text(),
            displayName = SharedRes.strings.status.text(),
            isActive = true,
            jsonColumnName = "task_status",
            formDefinitionId = formDefinition,
            maxNumberOfChild = 100L,
            isDeleted = false,
            parent = parentAttribute,
            ordinal = ordinal + 1,
            fieldType = "FieldTypeString",
            isVisible = false,
            watchInterval = 100.0
        )

        // wo_task_id and task_sid are hidden integer columns with empty labels and a child limit
        // of 100.
        val workorderTaskId = AttributeDefinitionData(
            sequence = Sequence.nextValStr,
            isActive = true,
            displayName = "",
            jsonColumnName = "wo_task_id",
            label = "",
            formDefinitionId = formDefinition,
            maxNumberOfChild = 100L,
            isDeleted = false,
            parent = parentAttribute,
            ordinal = ordinal + 1,
            fieldType = "FieldTypeInteger",
            isVisible = false,
            watchInterval = 100.0
        )

        val taskSid = AttributeDefinitionData(
            sequence = Sequence.nextValStr,
            isActive = true,
            displayName = "",
            jsonColumnName = "task_sid",
            label = "",
            formDefinitionId = formDefinition,
            maxNumberOfChild = 100L,
            isDeleted = false,
            parent = parentAttribute,
            ordinal = ordinal + 1,
            fieldType = "FieldTypeInteger",
            isVisible = false,
            watchInterval = 100.0
        )

        // The nine definitions are returned in the same order they were created above.
        return listOf(
            taskDescription,
            assignedToName,
            actualStartDate,
            actualFinishDate,
            taskResponse,
            taskComment,
            taskStatus,
            workorderTaskId,
            taskSid
        )
    }

}
