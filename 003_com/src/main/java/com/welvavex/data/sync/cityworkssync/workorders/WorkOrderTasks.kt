/*
 * Keeps work order tasks in step between a domain item's "cw_tasks_json" field and the Pelnetix
 * service, and caches template tasks and their response codes in the config database. On push,
 * workOrderTaskPush first refreshes the template tasks for the item type. It then decodes the JSON
 * list, resolves or creates each task's server id, and sends an update for each task. On pull,
 * setWorkOrderTask and setWorkOrderTemplateTask build that JSON from server or template tasks.
 * Task responses are stored locally as domain value ids and sent to the server as code text, so
 * both directions depend on the "cw_wot_task_response_<taskSid>" domain values in configCache.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainValueData
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.PostWorkorderTask
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskTemplate
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTemplateTask
import com.welvavex.kmp.pelnetix.api.models.tasks.AddTasksApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.WorkOrderTaskJson
import com.welvavex.kmp.util.info

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import org.koin.core.Koin

import tables.DomainItem
import tables.tasks.DomainItemTask

/**
 * Syncs work order tasks between domain item JSON ("cw_tasks_json") and the Pelnetix service, and
 * keeps template tasks and their response codes in the config database.
 */
internal class WorkOrderTasks(
    private val pelnetixService: PelnetixServiceInterface,
    private val configCache: ConfigCacheInterface,
) : WorkOrderTasksInterface, DbClient {
    /**
     * Resolved through injectDB on first access and used by the private helpers; the public fetch
     * and persist methods take their own database argument instead.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Returns a map from each task's old JSON woTaskId to the server woTaskId that was updated.
     * Tasks whose id cannot be resolved are left out of the map.
     */
    override suspend fun workOrderTaskPush(
        workOrderTaskJsonString: String?,
        workOrderId: String?,
        isCreate: Boolean,
        domainItemTypeId: String
    ): Map<String, String> {
        // Runs before the empty check, so template tasks are refreshed even when there is nothing
        // to push.
        this.updateLatestTemplateTask(domainItemTypeId)
        if (workOrderTaskJsonString.isNullOrEmpty()) return mapOf()
        val oldTaskIdToNewTaskId = mutableMapOf<String, String>()
        var workOrderTaskListFromServer: List<WOTask>? = null
        // Server tasks are only needed on create, to match tasks that the server may already have
        // made from the template.
        if (isCreate && !workOrderId.isNullOrEmpty()) {
            workOrderTaskListFromServer = pelnetixService.fetchWorkOrderTasks(listOf(workOrderId))
        }
        val workOrderTaskJsonList =
            Json.decodeFromString(ListSerializer(WorkOrderTaskJson.serializer()), workOrderTaskJsonString.toString())
        workOrderTaskJsonList.forEach { workOrderTaskJson ->
            val domainValueDataList: List<DomainValueData>? =
                configCache.domainValueDataByDomainNameCache["cw_wot_task_response_${workOrderTaskJson.taskSid}"]
            // The JSON holds the domain value id of the chosen response, and the server wants the
            // code text. For example, id "1" maps to that domain value's description. An unknown
            // id or an uncached domain sends an empty string.
            val taskResponse = domainValueDataList?.firstOrNull { it.id == workOrderTaskJson.taskResponse }?.description ?: ""
            // On create, the server task with the same taskSid is reused. If none exists, a new
            // task is added, which needs a non-null workOrderId. On update, the JSON's own
            // woTaskId is trusted as the server id.
            val woTaskId = when {
                isCreate -> workOrderTaskListFromServer?.firstOrNull { workOrderTaskJson.taskSid == it.taskSid }?.woTaskId
                    ?: if (workOrderId != null) {
                        info("No matching Work Order Task SID found on server for TaskSid: ${workOrderTaskJson.taskSid}. Attempting to create a new task for the work order ID $workOrderId")
                        addNewWorkOrderTask(workOrderId, workOrderTaskJson, taskResponse)
                    } else {
                        info("Work Order ID is null. Cannot create a new Work Order Task.")
                        null
                    }
                else -> workOrderTaskJson.woTaskId
            }
            // Skipping here leaves no entry in the returned map and sends no update for this task.
            if (woTaskId == null) {
                info("Work Order Task ID is null. Cannot update the Work Order Task.")
                return@forEach
            }
            val postWorkorderTask = PostWorkorderTask(
                actualFinishDate = workOrderTaskJson.taskActualFinishDate,
                actualStartDate = workOrderTaskJson.taskActualStartDate,
                assignedTo = workOrderTaskJson.taskAssignedTo,
                comments = workOrderTaskJson.taskComments,
                status = workOrderTaskJson.taskStatus,
                taskCode = taskResponse,
                woTaskId = woTaskId
            )
            pelnetixService.updateWorkOrderTasks(postWorkorderTask)
            // Keys are strings, and a null old id becomes "". For example, a template task given
            // local id 5001 and matched to server task 123 yields "5001" to "123". Repeated keys
            // keep the last value written.
            oldTaskIdToNewTaskId[workOrderTaskJson.woTaskId?.toString().orEmpty()] = woTaskId.toString()
        }
        return oldTaskIdToNewTaskId
    }

    /**
     * Looks up the template for the item type, fetches its tasks, and replaces the stored rows for
     * that type. The delete must come before the persist, because persisting inserts rows and
     * would otherwise add them alongside the old ones.
     */
    private suspend fun updateLatestTemplateTask(domainItemTypeId: String) {
        info("Updating latest template tasks for domain item type ID: $domainItemTypeId")
        val workOrderTemplateId =
            DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cW_WOTemplateBaseQueries.findByWorkOrderTypeId(domainItemTypeId))
        workOrderTemplateId?.woTemplateId?.let {
            val workOrderTemplateTasksListFromServer =
                fetchWorkOrderTemplateTasks(pelnetixService, configDatabase, listOf(it.toString()))
            configDatabase.domainItemTaskQueries.deleteByDomainItemTypeId(domainItemTypeId)
            persistWorkOrderTemplateTasks(workOrderTemplateTasksListFromServer, pelnetixService, configDatabase)
        } ?: info("Work Order Template ID is null. Cannot fetch the Work Order Template Tasks.")
    }

    /**
     * Creates one server task from the JSON values and returns the woTaskId of the first task in
     * the response, or null if the response has none.
     */
    private suspend fun addNewWorkOrderTask(
        workOrderId: String,
        workOrderTaskJson: WorkOrderTaskJson,
        taskCode: String
    ): Int? {
        val addTaskCreateModel = AddTasksApiRequest(
            actualFinishDate = workOrderTaskJson.taskActualFinishDate,
            actualStartDate = workOrderTaskJson.taskActualStartDate,
            assignedTo = workOrderTaskJson.taskAssignedTo,
            comments = workOrderTaskJson.taskComments,
            status = workOrderTaskJson.taskStatus,
            taskCode = taskCode,
            taskSid = workOrderTaskJson.taskSid?.let { listOf(it) },
            workOrderId = workOrderId,
            workOrderSid = 0L
        )
        val workOrderTasksResponse = (pelnetixService.addWorkOrderTask(addTaskCreateModel)).firstOrNull()
        if (workOrderTasksResponse?.woTaskId != null) {
            info("Successfully created new Work Order Task for WorkOrderId: $workOrderId and woTaskId: ${workOrderTasksResponse.woTaskId}.")
        } else {
            info("Failed to create Work Order Task for WorkOrderId: $workOrderId.")
        }
        return workOrderTasksResponse?.woTaskId
    }

    /**
     * Builds the JSON list from server tasks and writes it to the domain item's "cw_tasks_json"
     * field. Each task code text is turned back into the domain value id of the matching
     * description, and "" is used when there is no match.
     */
    override fun setWorkOrderTask(domainItem: DomainItem, workOrderTaskList: List<WOTask>) {
        val workOrderTaskJsonList = mutableListOf<WorkOrderTaskJson>()
        workOrderTaskList.forEach { workOrderTask ->
            val domainValueDataList: List<DomainValueData>? =
                configCache.domainValueDataByDomainNameCache["cw_wot_task_response_${workOrderTask.taskSid}"]
            val taskResponseId =
                domainValueDataList?.firstOrNull { workOrderTask.taskCode == it.description }?.id ?: ""
            val workOrderTaskJson = WorkOrderTaskJson(
                taskDescription = workOrderTask.description,
                taskAssignedTo = workOrderTask.assignedTo,
                taskAssignedToName = workOrderTask.assignedToName,
                taskActualStartDate = workOrderTask.actStartDate,
                taskActualFinishDate = workOrderTask.actFinishDate,
                taskResponse = taskResponseId.toString(),
                taskComments = workOrderTask.comments,
                taskStatus = workOrderTask.status,
                woTaskId = workOrderTask.woTaskId,
                taskSid = workOrderTask.taskSid,
            )
            workOrderTaskJsonList.add(workOrderTaskJson)
        }
        val workOrderTaskJsonString =
            Json.encodeToString(ListSerializer(WorkOrderTaskJson.serializer()), workOrderTaskJsonList)
        DomainItemDataHelper.set(
            domainItem,
            "cw_tasks_json",
            workOrderTaskJsonString
        )
    }

    /**
     * Seeds "cw_tasks_json" from the cached template tasks for the item type, or with an empty
     * list if none are cached. Dates and status start as null.
     */
    override fun setWorkOrderTemplateTask(domainItemData: DomainItemData, domainItemTypeId: String) {
        val workOrderTaskJsonList = mutableListOf<WorkOrderTaskJson>()
        configCache.templateTaskByDomainItemTypeId[domainItemTypeId]
            ?.forEach { templateTask ->
                val domainValueDataList: List<DomainValueData>? =
                    configCache.domainValueDataByDomainNameCache["cw_wot_task_response_${templateTask.taskSid}"]
                // This matches the template's description, not a task code, against the domain
                // value descriptions, and falls back to "".
                val taskResponseId =
                    domainValueDataList?.firstOrNull { templateTask.description == it.description }?.id
                        ?: ""
                val workOrderTaskJson = WorkOrderTaskJson(
                    taskDescription = templateTask.description,
                    taskAssignedTo = templateTask.assignedTo?.toInt(),
                    taskAssignedToName = templateTask.assignedToName,
                    taskActualStartDate = null,
                    taskActualFinishDate = null,
                    taskResponse = taskResponseId.toString(),
                    taskComments = templateTask.comments,
                    taskStatus = null,
                    woTaskId = Sequence.nextVal.toInt(),
                    taskSid = templateTask.taskSid?.toInt()
                )
                workOrderTaskJsonList.add(workOrderTaskJson)
            }
        val workOrderTaskJsonString =
            Json.encodeToString(ListSerializer(WorkOrderTaskJson.serializer()), workOrderTaskJsonList)
        domainItemData.set(
            "cw_tasks_json",
            workOrderTaskJsonString
        )
    }

    /**
     * Turns each template's response codes into ordered domain values. It then records, per
     * taskSid, the response label and the index of the default code in the task_response
     * attribute's parseValueRegex.
     */
    override fun persistResponseCodeLabelAndValue(
        workorderTasksCodesResult: List<WorkOrderTaskCodes>,
        workorderTasksTemplates: List<WorkOrderTaskTemplate>,
        workorderTaskSidTaskCodeMap: Map<Int, String>
    ) {
        // Lists keep the server's order of codes, and that order becomes each code's id. Templates
        // sharing a taskSid overwrite the same entry with the same list.
        val responseLabelCodeMap = mutableMapOf<String, List<String?>>()
        workorderTasksTemplates.forEach {
            val responseCodes =
                workorderTasksCodesResult.filter { codes -> codes.taskSid == it.taskSid }
                    .mapNotNull { responseCode -> responseCode.responseCode }
            responseLabelCodeMap[it.taskSid.toString()] = responseCodes
        }
        val taskResponseAttributeList = mutableListOf<DomainValueData>()
        for ((taskSid, responseCodesList) in responseLabelCodeMap) {
            // For example, taskSid 7 with codes ["PASS", "FAIL"] gives domain
            // "cw_wot_task_response_7" with id "0" for PASS and id "1" for FAIL, with sequence 0
            // and 1.
            val taskResponseAttribute = responseCodesList.mapIndexed { index, code ->
                ConfigDatabaseUtil.getDomainValue(
                    "cw_wot_task_response_${taskSid}",
                    index.toString(),
                    code,
                    sequence = index
                )
            }
            taskResponseAttributeList.addAll(taskResponseAttribute)
        }
        ConfigDatabaseUtil.insertDomainValues(
            configDatabase,
            taskResponseAttributeList
        )
        // defaultValue is the default code's index as a string. With the list above and a default
        // of "FAIL", it is "1". It is "-1" when the default code is missing or not in the list.
        // The !! requires every template here to have a non-null taskSid.
        val taskParseValueRegexMap = buildMap {
            workorderTasksTemplates.forEach { template ->
                put(
                    template.taskSid, mapOf(
                        "responseLabel" to template.responseLabel,
                        "defaultValue" to responseLabelCodeMap[template.taskSid.toString()]?.indexOf(
                            workorderTaskSidTaskCodeMap[template.taskSid!!]
                        ).toString()
                    )
                )
            }
        }
        // Only the cached attribute object for the classification form is changed and written
        // back. If it is not cached, the mapping is built but not stored.
        val taskResponseAttribute =
            configCache.formDefinitionAttributeDefinitionsCache[WorkOrderConfigurations.workorderClassificationFormDefinitionId]?.get("task_response")
        if (taskResponseAttribute != null) {
            taskResponseAttribute.parseValueRegex = json.encodeToString(
                MapSerializer(
                    Int.serializer().nullable,
                    MapSerializer(String.serializer(), String.serializer().nullable)
                ),
                taskParseValueRegexMap
            )
            ConfigDatabaseUtil.updateAttributeDefinition(configDatabase, taskResponseAttribute)
        }
    }

    /**
     * Uses the service and database passed in rather than the instance fields. This is the same
     * fetch-then-persist sequence as the template refresh, without the delete step.
     */
    override suspend fun fetchAndPersistWorkOrderTemplateTasks(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        woTemplateIds: List<String>
    ) {
        info("Fetching Workorder Template Tasks...")
        val workOrderTemplateTasks = fetchWorkOrderTemplateTasks(
            pelnetixService,
            configDatabase,
            woTemplateIds
        )
        persistWorkOrderTemplateTasks(workOrderTemplateTasks, pelnetixService, configDatabase)
    }

    /**
     * Persists response codes whenever the task list is non-null, even if it is empty. Task rows
     * are only inserted for a non-empty list.
     */
    private suspend fun persistWorkOrderTemplateTasks(
        workOrderTemplateTasks: List<WorkOrderTemplateTask>?,
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase
    ) {
        workOrderTemplateTasks?.let {
            val workOrderTasksResponseCodeAndLabel = pelnetixService.fetchWorkOrderTasksResponseCodeAndLabel(
                it.mapNotNull { sid -> sid.taskSid },
                null
            )
            persistResponseCodeLabelAndValue(
                workOrderTasksResponseCodeAndLabel.first,
                workOrderTasksResponseCodeAndLabel.second,
                workOrderTasksResponseCodeAndLabel.third,
            )
        }
        // Maps each stored template id to its work order type id. If template ids repeat, only the
        // last row is kept.
        val workOrderTemplates =
            configDatabase.cW_WOTemplateBaseQueries.selectAll()
                .executeAsList().associate { it.woTemplateId to it.workOrderTypeId }

        if (!workOrderTemplateTasks.isNullOrEmpty()) {
            for ((key, value) in workOrderTemplates) {
                val workOrderTemplatesTasksList =
                    workOrderTemplateTasks.filter { it.woTemplateId == key.toString() }
                for (workOrderTemplatesTasks in workOrderTemplatesTasksList) {
                    val workOrderTemplatesTaskSid = workOrderTemplatesTasks.taskSid
                    // Tasks without a taskSid are skipped, since the row requires one.
                    if (workOrderTemplatesTaskSid != null) {
                        configDatabase.domainItemTaskQueries.insertInto(
                            DomainItemTask(
                                assignedTo = workOrderTemplatesTasks.assignedTo?.toLong(),
                                assignedToName = workOrderTemplatesTasks.assignedToName,
                                comments = workOrderTemplatesTasks.comments,
                                description = workOrderTemplatesTasks.description,
                                domainItemTypeId = value,
                                domainId = workOrderTemplatesTasks.domainId?.toLong(),
                                duration = workOrderTemplatesTasks.duration?.toLong(),
                                effort = workOrderTemplatesTasks.effort?.toString(),
                                taskName = workOrderTemplatesTasks.taskName,
                                taskSeqId = workOrderTemplatesTasks.taskSeqId?.toLong(),
                                taskSid = workOrderTemplatesTaskSid.toLong()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null without calling the service when no template ids are given, which callers treat
     * the same as a failed fetch.
     */
    override suspend fun fetchWorkOrderTemplateTasks(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        woTemplateIds: List<String>
    ): List<WorkOrderTemplateTask>? {
        var workOrderTemplateTasks: List<WorkOrderTemplateTask>? = null
        if (woTemplateIds.isNotEmpty()) {
            workOrderTemplateTasks =
                pelnetixService.fetchWorkOrderTemplateTasks(woTemplateIds)
        }
        return workOrderTemplateTasks
    }
}
