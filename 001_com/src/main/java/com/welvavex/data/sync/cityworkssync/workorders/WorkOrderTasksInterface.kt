/*
 * Declares six work-order task operations, three of them suspending. Only the two fetch methods
 * take the service and a ConfigDatabase.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskTemplate
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTemplateTask
import tables.DomainItem

interface WorkOrderTasksInterface {

	/**
	 * The task JSON and the work-order id are nullable strings. isCreate has no default, so every
	 * caller must pass it.
	 */
	suspend fun workOrderTaskPush(workOrderTaskJsonString: String?, workOrderId: String?, isCreate: Boolean, domainItemTypeId: String)
	fun setWorkOrderTask(
		domainItem: DomainItem, workOrderTaskList: List<WOTask>)

	fun setWorkOrderTemplateTask(
		domainItemData: DomainItemData,
		domainItemTypeId: String
	)

	/**
	 * Takes code and template lists, plus a map from Int keys to nullable String values.
	 */
	fun persistResponseCodeLabelAndValue(
		workorderTasksCodesResult: List<WorkOrderTaskCodes>,
		workorderTasksTemplates: List<WorkOrderTaskTemplate>,
		workorderTaskSidTaskCodeMap: Map<Int, String?>
	)

	/**
	 * Takes the same parameters as the method below. This one returns a nullable list of template
	 * tasks, while the other returns nothing.
	 */
	suspend fun fetchWorkOrderTemplateTasks(
		pelnetixService: PelnetixServiceInterface,
		configDatabase: ConfigDatabase,
		woTemplateIds: List<String>
	): List<WorkOrderTemplateTask>?

	suspend fun fetchAndPersistWorkOrderTemplateTasks(
		pelnetixService: PelnetixServiceInterface,
		configDatabase: ConfigDatabase,
		woTemplateIds: List<String>
	)
}
