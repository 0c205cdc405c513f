/*
 * Builds the attribute definitions for work-order tasks: one container field, and nine per-task
 * child fields that each point back to a parent definition. getTaskParentAttributeDefinition
 * returns the container, and its sort order comes from the caller. getAttributeDefinitions returns
 * the children for a given form and parent. A caller can pass the container returned by the first
 * method as the parentAttribute of the second, since the types match. Neither method keeps state;
 * each definition reads Sequence.nextValStr for its id.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object TasksAttributeDefinitions {

	/**
	 * Returns a one-element list holding the tasks container. Only the form id, display group and
	 * seq come from the arguments; for example, sortOrder 5 becomes seq 5L. All other fields are
	 * fixed.
	 */
	fun getTaskParentAttributeDefinition(
		formDefinitionId: String,
		displayGroupId: String,
		sortOrder: Int
	): List<AttributeDefinitionData> {

		// Name cw_tasks_json and type FieldTypeTasks identify the container. It is editable and
		// required, yet it is built with deleted = true, like every definition in this object.
		val cwTasks = AttributeDefinitionData(
			deleted = true,
			alias = "", /*hiding the labels for tasks related attributes*/
			displayGroupId = displayGroupId,
			name = "cw_tasks_json",
			defaultValue = "",
			isEditable = true,
			isRequired = true,
			formDefinitionId = formDefinitionId,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = Long.MAX_VALUE,
			requiresRole = false,
			seq = sortOrder.toLong(),
			type = "FieldTypeTasks",
			setDateValueByPlacedStatus = 1,
			isViewTeamLeaderFieldWork = true,
			responseFormatVersion = 100.0
		)
		// Config is assigned after construction, so the property must be mutable. The finish-date
		// child below instead passes its config to the constructor. Here three options are
		// switched on and two are switched off.
		cwTasks.config = AttributeDefinitionData.Config(
			durations = true,
			geoCodeEventGrouping = true,
			includeFieldEvents = true,
			hideDefaultButton = false,
			openFeatureInBackground = false
		)

		return listOf(cwTasks)
	}

	/**
	 * Builds nine child definitions. Each is tied to formDefinition, holds the given
	 * parentAttribute and takes its own Sequence.nextValStr read for its id.
	 */
	fun getAttributeDefinitions(
		formDefinition: String,
		parentAttribute: AttributeDefinitionData
	): List<AttributeDefinitionData> {

		// every task sub attribute gets the same sort order
		val seq = 0L
		// Although the variable is named cwTasks, this is the task_description field: read-only,
		// optional, up to 1000 characters, with no label or default. Here and below, seq + 1
		// evaluates to 1L.
		val cwTasks = AttributeDefinitionData(
			deleted = true,
			name = "task_description",
			isEditable = false,
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = 1000L,
			alias = "",
			isRequired = false,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = "",
			type = "FieldTypeString",
			isViewTeamLeaderFieldWork = false,
			parentAttribute = parentAttribute,
			responseFormatVersion = 100.0
		)

		// The label and the default value both come from the same shared string resource. Every
		// labelled child below follows the same pattern.
		val assignedTo = AttributeDefinitionData(
			deleted = true,
			name = "task_assigned_to_name",
			alias = text(SharedRes.strings.assigned_to),
			isEditable = false,
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = 100L,
			isRequired = false,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = text(SharedRes.strings.assigned_to),
			type = "FieldTypeString",
			isViewTeamLeaderFieldWork = true,
			parentAttribute = parentAttribute,
			responseFormatVersion = 100.0
		)

		// The start and finish dates are FieldTypeDate fields capped at 50 characters. Both are
		// editable and required.
		val actualStartDate = AttributeDefinitionData(
			deleted = true,
			name = "task_actual_start_date",
			alias = text(SharedRes.strings.actual_start),
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = 50L,
			isEditable = true,
			isRequired = true,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = text(SharedRes.strings.actual_start),
			type = "FieldTypeDate",
			isViewTeamLeaderFieldWork = true,
			parentAttribute = parentAttribute,
			responseFormatVersion = 100.0
		)

		// Its linkedAttributeName must equal the name of the start-date definition above,
		// task_actual_start_date. Renaming either one without the other breaks the link.
		val actualEndDate = AttributeDefinitionData(
			deleted = true,
			name = "task_actual_finish_date",
			alias = text(SharedRes.strings.actual_finish),
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = 50L,
			isEditable = true,
			isRequired = true,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = text(SharedRes.strings.actual_finish),
			type = "FieldTypeDate",
			isViewTeamLeaderFieldWork = true,
			parentAttribute = parentAttribute,
			config = AttributeDefinitionData.Config(
				linkedAttributeName = "task_actual_start_date", // allows to configure link between attributes
			),
			responseFormatVersion = 100.0
		)

		// This is the only CODED_VALUE child. Like comments, its length is capped only at
		// Long.MAX_VALUE.
		val response = AttributeDefinitionData(
			deleted = true,
			name = "task_response",
			alias = text(SharedRes.strings.response),
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = Long.MAX_VALUE,
			isEditable = true,
			isRequired = true,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = text(SharedRes.strings.response),
			type = "CODED_VALUE",
			isViewTeamLeaderFieldWork = true,
			parentAttribute = parentAttribute,
			responseFormatVersion = 100.0
		)

		val comments = AttributeDefinitionData(
			deleted = true,
			name = "task_comments",
			alias = text(SharedRes.strings.comments),
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = Long.MAX_VALUE,
			isEditable = true,
			isRequired = true,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = text(SharedRes.strings.comments),
			type = "FieldTypeString",
			isViewTeamLeaderFieldWork = true,
			parentAttribute = parentAttribute,
			responseFormatVersion = 100.0
		)

		// Status and both id fields are read-only, optional and set to isViewTeamLeaderFieldWork =
		// false. The same holds for task_description.
		val status = AttributeDefinitionData(
			deleted = true,
			name = "task_status",
			alias = text(SharedRes.strings.status),
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = 100L,
			isEditable = false,
			isRequired = false,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = text(SharedRes.strings.status),
			type = "FieldTypeString",
			isViewTeamLeaderFieldWork = false,
			parentAttribute = parentAttribute,
			responseFormatVersion = 100.0
		)

		// Both id fields are FieldTypeInteger with an empty label and an empty default.
		val woTaskId = AttributeDefinitionData(
			deleted = true,
			name = "wo_task_id",
			alias = "",
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = 100L,
			isEditable = false,
			isRequired = false,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = "",
			type = "FieldTypeInteger",
			isViewTeamLeaderFieldWork = false,
			parentAttribute = parentAttribute,
			responseFormatVersion = 100.0
		)

		val woTaskSid = AttributeDefinitionData(
			deleted = true,
			name = "task_sid",
			alias = "",
			formDefinitionId = formDefinition,
			attributeDefinitionId = Sequence.nextValStr,
			maxLength = 100L,
			isEditable = false,
			isRequired = false,
			seq = seq + 1,
			requiresRole = false,
			defaultValue = "",
			type = "FieldTypeInteger",
			isViewTeamLeaderFieldWork = false,
			parentAttribute = parentAttribute,
			responseFormatVersion = 100.0
		)

		// Every child has seq 1, so this list order is the only order among them: description,
		// assignee, start, finish, response, comments, status, then the two ids.
		return listOf(
			cwTasks,
			assignedTo,
			actualStartDate,
			actualEndDate,
			response,
			comments,
			status,
			woTaskId,
			woTaskSid
		)
	}
}
