package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskTemplate
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTemplateTask
import tables.DomainItem

/**
 * Handles work order tasks and template tasks: pushing them, writing them onto domain items, and
 * persisting template and response-code data.
 */
interface WorkOrderTasksInterface {
    /**
     * The task JSON and the work order id may both be null. The result is a nullable mutable map,
     * so callers must handle a null return.
     */
    suspend fun workOrderTaskPush(
        workOrderTaskJsonString: String?,
        workOrderId: String?,
        isCreate: Boolean,
        domainItemTypeId: String
    ): MutableMap<String, String?>?

    /**
     * Sets the Workorder Task values in the given [domainItem] using the provided [workOrderTaskList].
     */
    fun setWorkOrderTask(
        domainItem: DomainItem,
        workOrderTaskList: List<WOTask>
    )

    /**
     * fetch WO template tasks
     */
    suspend fun fetchWorkOrderTemplateTasks(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        woTemplateIds: List<String>
    ): List<WorkOrderTemplateTask>?


    /**
     * Fetch and save work order template task data.
     */
    suspend fun fetchAndPersistWorkOrderTemplateTasks(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        woTemplateIds: List<String>
    )

    /**
     * Persists the work order template tasks of the given [domainItemData].
     */
    fun setWorkOrderTemplateTask(domainItemData: DomainItemData, domainItemTypeId: String)

    /**
     * Persists the labels and values of the task response codes.
     */
    fun persistResponseCodeLabelAndValue(
        workorderTasksCodesResult: List<WorkOrderTaskCodes>,
        workorderTasksTemplates: List<WorkOrderTaskTemplate>,
        workorderTaskSidTaskCodeMap: Map<Int, String>
    )

}
