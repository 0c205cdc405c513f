/*
 * Builds in-memory attribute definitions for a tasks field on a form: one parent definition of
 * type FieldTypeTasks and nine child definitions that all reference that parent.
 * getTaskParentAttributeDefinition creates the parent from a form definition id, a display group
 * and a sort order. getAttributeDefinitions then takes that parent object and a form definition id
 * and produces the children in a fixed order. Every definition reads its id from
 * Sequence.nextValStr, once per definition, and nothing here is persisted: callers get plain
 * lists.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Holds no fields, so its methods depend only on their arguments, the Sequence id source and the
 * text() lookups.
 */
internal object TasksAttributeDefinitions {

    /**
     * Returns a one-element list holding the parent definition (field cw_tasks_json, type
     * FieldTypeTasks). It is visible and editable, and its length is unbounded.
     */
    fun getTaskParentAttributeDefinition(
        formDefinitionId: String,
        displayGroupId: String,
        sortOrder: Int
    ): List<AttributeDefinitionData> {

        // The sort order is widened from Int to Long, so an argument of 3 becomes 3L. Version is
        // fixed at 1 and weighting at 100.0.
        val taskParentAttributeDefinition = AttributeDefinitionData(
            active = true,
            aliasName = "",
            attributeDisplayGroup = displayGroupId,
            columnName = "cw_tasks_json",
            config = AttributeDefinitionData.Config(
                collapsible = true
            ),
            description = "",
            visibility = true,
            editable = true,
            editableInEditMode = true,
            mandatory = false,
            formdefinition = formDefinitionId,
            id = Sequence.nextValStr,
            length = Long.MAX_VALUE,

            sortOrder = sortOrder.toLong(),

            type = "FieldTypeTasks",
            version = 1L,
            weighting = 100.0
        )

        // The config passed to the constructor is replaced here, so the returned definition ends
        // up with the edit and delete buttons enabled as well as being collapsible.
        taskParentAttributeDefinition.config = AttributeDefinitionData.Config(
            isEditButtonVisible = true,
            isDeleteButtonVisible = true,
            collapsible = true
        )

        return listOf(taskParentAttributeDefinition)
    }

    /**
     * Each child stores the parentAttribute object itself in its parent field, and formDefinition
     * is copied unchanged into every child. The list order is: description, assignee name, actual
     * start, actual finish, response, comments, status, work order task id, task sid.
     */
    fun getAttributeDefinitions(
        formDefinition: String,
        parentAttribute: AttributeDefinitionData
    ): List<AttributeDefinitionData> {

        // Children are appended in construction order, and the caller receives that order.
        val attributeDefinitionList = mutableListOf<AttributeDefinitionData>()
        // Every task attribute gets the same sort order.
        val note = 0L

        // task_description, task_status, wo_task_id and task_sid are hidden. The other children
        // are visible.
        val taskDescription = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = "",
            visibility = false,
            mandatory = false,
            columnName = "task_description",
            description = "",
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 1000L,
            sortOrder = note + 1,
            type = "FieldTypeString",
            weighting = 100.0
        )
        attributeDefinitionList.add(taskDescription)

        // Here and in the other labelled children, aliasName and description come from the same
        // SharedRes string. The string is resolved through text() during this call, not stored as
        // a resource reference.
        val assignedToName = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = text( SharedRes.strings.assigned_to),
            visibility = true,
            mandatory = false,
            columnName = "task_assigned_to_name",
            description = text( SharedRes.strings.assigned_to),
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 100L,
            sortOrder = note + 1,
            type = "FieldTypeString",
            weighting = 100.0
        )
        attributeDefinitionList.add(assignedToName)

        // An editable date limited to 50 characters. The finish date below refers to this column
        // by name.
        val actualStartDate = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = text( SharedRes.strings.actual_start),
            visibility = true,
            mandatory = false,
            editable = true,
            editableInEditMode = true,
            columnName = "task_actual_start_date",
            description = text( SharedRes.strings.actual_start),
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 50L,
            sortOrder = note + 1,
            type = "FieldTypeDate",
            weighting = 100.0
        )
        attributeDefinitionList.add(actualStartDate)

        // startDateColumnName links this finish date to the start date by the literal column name
        // task_actual_start_date. If that column is renamed, this string must change with it.
        val actualFinishDate = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = text( SharedRes.strings.actual_finish),
            visibility = true,
            mandatory = false,
            editable = true,
            editableInEditMode = true,
            columnName = "task_actual_finish_date",
            config = AttributeDefinitionData.Config(
                startDateColumnName = "task_actual_start_date"
            ),
            description = text( SharedRes.strings.actual_finish),
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 50L,
            sortOrder = note + 1,
            type = "FieldTypeDate",
            weighting = 100.0
        )
        attributeDefinitionList.add(actualFinishDate)

        // The type is CODED_VALUE rather than a FieldType-prefixed name, and the length is
        // Long.MAX_VALUE, so it has no practical limit.
        val taskResponse = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = text( SharedRes.strings.response),
            visibility = true,
            mandatory = false,
            editable = true,
            editableInEditMode = true,
            columnName = "task_response",
            description = text( SharedRes.strings.response),
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = Long.MAX_VALUE,
            sortOrder = note + 1,
            type = "CODED_VALUE",
            weighting = 100.0
        )
        attributeDefinitionList.add(taskResponse)

        // Free-text comments with a length of Long.MAX_VALUE, unlike the 100-character assignee
        // and status strings.
        val comment = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = text( SharedRes.strings.comments),
            visibility = true,
            mandatory = false,
            editable = true,
            editableInEditMode = true,
            columnName = "task_comments",
            description = text( SharedRes.strings.comments),
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = Long.MAX_VALUE,
            sortOrder = note + 1,
            type = "FieldTypeString",
            weighting = 100.0
        )
        attributeDefinitionList.add(comment)

        // Status carries a translated label but is hidden, so it is kept in the data without being
        // shown as a field.
        val taskStatus = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = text( SharedRes.strings.status),
            visibility = false,
            mandatory = false,
            columnName = "task_status",
            description = text( SharedRes.strings.status),
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 100L,
            sortOrder = note + 1,
            type = "FieldTypeString",
            weighting = 100.0
        )
        attributeDefinitionList.add(taskStatus)

        // This id and task_sid below are hidden integer fields with a length of 100, with empty
        // labels because they are never displayed.
        val workorderTaskId = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = "",
            visibility = false,
            mandatory = false,
            columnName = "wo_task_id",
            description = "",
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 100L,
            sortOrder = note + 1,
            type = "FieldTypeInteger",
            weighting = 100.0
        )
        attributeDefinitionList.add(workorderTaskId)

        val taskSid = AttributeDefinitionData(
            active = true,
            parent = parentAttribute,
            aliasName = "",
            visibility = false,
            mandatory = false,
            columnName = "task_sid",
            description = "",
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 100L,
            sortOrder = note + 1,
            type = "FieldTypeInteger",
            weighting = 100.0
        )
        attributeDefinitionList.add(taskSid)

        // The mutable list is returned through the read-only List type.
        return attributeDefinitionList
    }
}
