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
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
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

import tables.DomainItem
import tables.tasks.DomainItemTask

class WorkOrderTasks(
    private val pelnetixService: PelnetixServiceInterface,
    private val configCache: ConfigCacheInterface,
) : WorkOrderTasksInterface, DbClient {
    // Resolved lazily from the session scope.
    private val configDatabase: ConfigDatabase by Computed {
        // The session scope must exist the first time configDatabase is read, or resolution fails.
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    override suspend fun workOrderTaskPush(
        workOrderTaskJsonString: String?,
        workOrderId: String?,
        isCreate: Boolean,
        domainItemTypeId: String,
    ) {
        // Runs before the empty-input check, so the type's template tasks are refreshed even when
        // there is nothing to push.
        updateLatestTemplateTask(domainItemTypeId) // Refresh to ensure the latest Work Order Task Template is loaded.

        if (workOrderTaskJsonString.isNullOrEmpty()) return

        var workOrderTaskListFromServer: List<WOTask>? = null

        // Fetch the latest work order task list from the server if it's a create operation.
        if (isCreate && !workOrderId.isNullOrEmpty()) {
            // The server list is fetched only on create with a non-empty id. Otherwise it stays
            // null, and no existing task can be matched.
            workOrderTaskListFromServer = pelnetixService.fetchWorkOrderTasks(listOf(workOrderId))
        }

        val workOrderTaskJsonList: List<WorkOrderTaskJson> =
            Json.decodeFromString(
                ListSerializer(WorkOrderTaskJson.serializer()),
                workOrderTaskJsonString.toString(),
            )

        workOrderTaskJsonList.forEach { workOrderTaskJson ->

            // Fetch the related Task Response Code from the configuration cache
            val taskResponseCode = configCache.domainValueDataByDomainNameCache.get(
                "cw_wot_task_response_${workOrderTaskJson.taskSid}"
            ).orEmpty().find {
                // taskResponse holds the domain value id (the code's index), so the code text sent
                // to the server is its description. If nothing matches, an empty task code is
                // sent.
                it.id == workOrderTaskJson.taskResponse
            }?.description ?: ""

            val woTaskId: Int? =
                if (isCreate) {
                    // On create, the woTaskId in the JSON is ignored. The server task is matched
                    // by taskSid, and the first task with that taskSid wins.
                    workOrderTaskListFromServer
                        ?.find { remoteTask -> remoteTask.taskSid == workOrderTaskJson.taskSid }
                        ?.woTaskId
                        ?: run {
                            // If no matching task is found, log the creation attempt and proceed.
                            if (workOrderId != null) {
                                info(
                                    "No matching Work Order Task SID found on server for TaskSid: ${workOrderTaskJson.taskSid}. " +
                                        "Attempting to create a new task for the work order ID $workOrderId",
                                )
                                addNewWorkOrderTask(
                                    workOrderId = workOrderId,
                                    workOrderTaskJson = workOrderTaskJson,
                                    taskCode = taskResponseCode,
                                )
                            } else {
                                info("Work Order ID is null. Cannot create a new Work Order Task.")
                                null
                            }
                        }
                } else {
                    // Proceed with the update if it's not a create operation.
                    val currentWoTaskId = workOrderTaskJson.woTaskId ?: run {
                        info("Work Order Task ID is null. Cannot update the Work Order Task.")
                        // This skips only this task; the remaining tasks are still pushed.
                        return@forEach
                    }
                    currentWoTaskId
                } ?: run {
                    // If the work order task ID is null after creating, log the error and skip processing this task.
                    info("Work Order Task ID is null. Cannot update the Work Order Task.")
                    return@forEach
                }

            // Call the API to update the Work Order Task (whether created or updated).
            // Note: woTaskId is retrieved from the creation process or the existing task.
            // We need to update the woTaskId, Since its required to complete the creation of request body for update.
            val postWorkorderTask =
                PostWorkorderTask(
                    actFinishDate = workOrderTaskJson.taskActualFinishDate,
                    actStartDate = workOrderTaskJson.taskActualStartDate,
                    assignedTo = workOrderTaskJson.taskAssignedTo,
                    comments = workOrderTaskJson.taskComments,
                    status = workOrderTaskJson.taskStatus,
                    taskCode = taskResponseCode,
                    woTaskId = woTaskId,
                )

            // One update call is made per task, including a task that was just created, because
            // the update carries the woTaskId the create call returned.
            pelnetixService.updateWorkOrderTasks(postWorkorderTask)
        }
    }

    /**
     * Updates the latest Work Order Task Templates from the server for a specific work order type ID.
     * This function fetches the most current template tasks from the server, deletes the existing
     * template tasks for the given type ID and persists the fetched ones as the latest valid set.
     *
     * @param domainItemTypeId The ID of the work order type for which to refresh the task templates.
     */
    private suspend fun updateLatestTemplateTask(domainItemTypeId: String) {
        info("Updating latest template tasks for domain item type ID: $domainItemTypeId")

        val workOrderTemplateId = DatabaseUtil.safeExecuteAsOneOrNull(
            executable = configDatabase.cW_WOTemplateBaseQueries.findByWorkOrderTypeId(domainItemTypeId),
        )?.woTemplateId ?: run {
            info("Work Order Template ID is null. Cannot fetch the Work Order Template Tasks.")
            // Without a template for the type, nothing is deleted, and the stored template tasks
            // stay as they are.
            return
        }

        val workOrderTemplateTasks: List<WorkOrderTemplateTask>? =
            fetchWorkOrderTemplateTasks(
                pelnetixService = pelnetixService,
                configDatabase = configDatabase,
                listOf(workOrderTemplateId.toString()),
            )
        // Existing template tasks for the type are removed before the fetched set is inserted, so
        // repeated refreshes do not add duplicate rows.
        configDatabase.domainItemTaskQueries.deleteByDomainItemTypeId(domainItemTypeId)

        persistWorkOrderTemplateTasks(
            workOrderTemplateTasks = workOrderTemplateTasks,
            pelnetixService = pelnetixService,
            configDatabase = configDatabase,
        )
    }

    /**
     * Adds a new Work Order Task to the server for a specified work order ID.
     *
     * @param workOrderId The ID of the work order to which the task belongs.
     * @param workOrderTaskJson A JSON object containing details about the work order task.
     * @param taskCode The response associated with the Task.
     * @return The server-assigned ID of the newly created Work Order Task, or null if creation failed.
     */
    private suspend fun addNewWorkOrderTask(
        workOrderId: String,
        workOrderTaskJson: WorkOrderTaskJson,
        taskCode: String,
    ): Int? {
        val addTaskRequest =
            AddTasksApiRequest(
                actFinishDate = workOrderTaskJson.taskActualFinishDate,
                actStartDate = workOrderTaskJson.taskActualStartDate,
                assignedTo = workOrderTaskJson.taskAssignedTo,
                comments = workOrderTaskJson.taskComments,
                status = workOrderTaskJson.taskStatus,
                taskCode = taskCode,
                taskSids = workOrderTaskJson.taskSid?.let { listOf(it) },
                workOrderId = workOrderId,
                workOrderSid = 0L,
            )

        // The request carries at most one taskSid, so only the first returned task's id is used.
        // An empty response counts as a failed creation.
        val woTaskId: Int? = pelnetixService.addWorkOrderTask(addTaskRequest).firstOrNull()?.woTaskId

        when (woTaskId) {
            null -> info("Failed to create Work Order Task for WorkOrderId: $workOrderId.")
            else -> info("Successfully created new Work Order Task for WorkOrderId: $workOrderId and woTaskId: $woTaskId.")
        }
        return woTaskId
    }

    override fun setWorkOrderTask(
        domainItem: (DomainItem),
        workOrderTaskList: List<WOTask>,
    ) {
        val workOrderTaskJsonList: MutableList<WorkOrderTaskJson> = mutableListOf()
        workOrderTaskList.forEach { workOrderTask ->

            // Fetch the related Task Response domain value ID
            val taskResponseDomainValue = configCache.domainValueDataByDomainNameCache.get(
                "cw_wot_task_response_${workOrderTask.taskSid}",
            )
                .orEmpty().find {
                    // This is the reverse of the push lookup: it turns the server's code text back
                    // into the index id stored in the task JSON. An unknown code stores an empty
                    // response.
                    it.description == workOrderTask.taskCode
                }?.id ?: ""

            val workOrderTaskJson =
                WorkOrderTaskJson(
                    taskDescription = workOrderTask.description,
                    taskAssignedTo = workOrderTask.assignedTo,
                    taskAssignedToName = workOrderTask.assignedToName,
                    taskActualStartDate = workOrderTask.actStartDate,
                    taskActualFinishDate = workOrderTask.actFinishDate,
                    taskResponse = taskResponseDomainValue.toString(),
                    taskComments = workOrderTask.comments,
                    taskStatus = workOrderTask.status,
                    woTaskId = workOrderTask.woTaskId,
                    taskSid = workOrderTask.taskSid,
                )
            workOrderTaskJsonList.add(workOrderTaskJson)
        }
        val workOrderTaskListJson =
            Json.encodeToJsonElement(
                ListSerializer(WorkOrderTaskJson.serializer()),
                value = workOrderTaskJsonList,
            )
        DomainItemDataHelper.set(
            domainItem,
            "cw_tasks_json",
            workOrderTaskListJson,
        )
    }

    override fun setWorkOrderTemplateTask(
        domainItemData: DomainItemData,
        domainItemTypeId: String,
    ) {
        val workOrderTaskJsonList: MutableList<WorkOrderTaskJson> = mutableListOf()

        // With no cached template tasks for the type, an empty JSON array is still written.
        configCache.templateTaskByDomainItemTypeId.get(domainItemTypeId)?.forEach { domainItemTask ->
            val response = configCache.domainValueDataByDomainNameCache.get(
                "cw_wot_task_response_${domainItemTask.taskSid}",
            ).orEmpty().find {
                // This matches the task description against the code texts; with no match the
                // response is left empty.
                it.description == domainItemTask.description
            }?.id ?: ""
            val workOrderTaskJson =
                WorkOrderTaskJson(
                    taskDescription = domainItemTask.description,
                    taskAssignedTo = domainItemTask.assignedTo?.toInt(),
                    taskAssignedToName = domainItemTask.assignedToName,
                    taskActualStartDate = null,
                    taskActualFinishDate = null,
                    taskResponse = response.toString(),
                    taskComments = domainItemTask.comments,
                    taskStatus = null,
                    woTaskId = Sequence.domainItemTaskId.nextVal.toInt(),
                    taskSid = domainItemTask.taskSid?.toInt(),
                )
            workOrderTaskJsonList.add(workOrderTaskJson)
        }
        val workOrderTaskListJson =
            Json.encodeToJsonElement(
                ListSerializer(WorkOrderTaskJson.serializer()),
                value = workOrderTaskJsonList,
            )
        // This writes the same "cw_tasks_json" key as setWorkOrderTask, replacing any tasks
        // already stored there.
        domainItemData.set("cw_tasks_json", workOrderTaskListJson)
    }

    /**
     * Persists the given work order task codes as domain values and stores the response label and
     * default value of each template on the task response attribute definition.
     *
     * @param workorderTasksCodesResult The work order task codes.
     * @param workorderTasksTemplates The work order task templates.
     * @param workorderTaskSidTaskCodeMap The mapping of taskSid to task code.
     */
    override fun persistResponseCodeLabelAndValue(
        workorderTasksCodesResult: List<WorkOrderTaskCodes>,
        workorderTasksTemplates: List<WorkOrderTaskTemplate>,
        workorderTaskSidTaskCodeMap: Map<Int, String>,
    ) {
        val workorderTasksCodes = workorderTasksCodesResult

        // Map each template's taskSid to its response codes.
        val responseLabelCodeMap: MutableMap<String, List<String>> = mutableMapOf()
        workorderTasksTemplates.forEach { workorderTasksTemplate ->
            val responseCodeList = workorderTasksCodes.filter { it.taskSid == workorderTasksTemplate.taskSid }.mapNotNull { it.responseCode }
            // Keys are the taskSid as a string, matching the suffix used in the domain names. If
            // two templates share a taskSid, the later one overwrites the earlier.
            responseLabelCodeMap.put(workorderTasksTemplate.taskSid.toString(), responseCodeList)
        }

        // Prepare List of Task Code to be added as Domain Value in the database.
        // DomainItem Task Response attribute have reference of domain Values.
        val domainValueList: MutableList<DomainValueData> = mutableListOf()
        responseLabelCodeMap.forEach { (taskSid, responseCodeList) ->
            responseCodeList.forEachIndexed { index, item ->
                val domainValueData =
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "cw_wot_task_response_$taskSid",
                        id = "$index",
                        description = item,
                        order = index,
                    )
                domainValueList.add(domainValueData)
            }
        }

        // Persist Domain Value in the database.
        ConfigDatabaseUtil.insertDomainValues(
            configDatabase = configDatabase,
            data = domainValueList,
        )

        // workorderTasksTemplate store the relation of Responsecode and Response Label
        val taskParseValueRegexMap: Map<Int?, Map<String, String?>> =
            workorderTasksTemplates.associate { workorderTasksTemplate ->
                val responseCodeList = responseLabelCodeMap.get(workorderTasksTemplate.taskSid.toString())
                // If two templates share a taskSid, the later one wins in this map too.
                workorderTasksTemplate.taskSid to
                    mapOf(
                        "responseLabel" to workorderTasksTemplate.responseLabel,
                        // The index of the task's current code within its response code list serves as the default value.
                        "defaultValue" to (responseCodeList?.indexOf(workorderTaskSidTaskCodeMap.get(workorderTasksTemplate.taskSid!!))).toString(),
                    )
            }

        val attributeDefinitionList =
            configCache.formDefinitionAttributeDefinitionsCache.get(
                WorkOrderConfigurations.workorderClassificationFormDefinitionId,
            )

        // If the form has no "task_response" attribute definition, only the domain values above
        // are persisted.
        attributeDefinitionList?.get("task_response")?.apply {
            val parseValueRegex: String =
                json.encodeToString(
                    MapSerializer(
                        keySerializer = Int.serializer().nullable,
                        valueSerializer = MapSerializer(String.serializer(), String.serializer().nullable),
                    ),
                    value = taskParseValueRegexMap,
                )

            this.parseValueRegex = parseValueRegex
            ConfigDatabaseUtil.updateAttributeDefinition(
                configDatabase = configDatabase,
                data = this,
            )
        }
    }

    override suspend fun fetchAndPersistWorkOrderTemplateTasks(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        woTemplateIds: List<String>,
    ) {
        info("Fetching Workorder Template Tasks...")

        val workOrderTemplateTasks: List<WorkOrderTemplateTask>? =
            fetchWorkOrderTemplateTasks(
                pelnetixService = pelnetixService,
                configDatabase = configDatabase,
                woTemplateIds = woTemplateIds,
            )

        persistWorkOrderTemplateTasks(
            workOrderTemplateTasks = workOrderTemplateTasks,
            pelnetixService = pelnetixService,
            configDatabase = configDatabase,
        )
    }

    /**
     * Persists the response codes of the given work order template tasks and, if any tasks are
     * available, the tasks themselves for every known work order template.
     *
     * @param workOrderTemplateTasks List of work order template tasks to persist. Can be null if no tasks are available.
     * @param pelnetixService The service to interact with Pelnetix API.
     * @param configDatabase The database where the tasks will be persisted.
     */
    private suspend fun persistWorkOrderTemplateTasks(
        workOrderTemplateTasks: List<WorkOrderTemplateTask>?,
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
    ) {
        // Response codes are fetched and persisted for any non-null list, even an empty one. Task
        // rows are inserted below only when the list is non-empty.
        if (workOrderTemplateTasks != null) {
            val workOrderTasksResponseCodeAndLabel =
                pelnetixService.fetchWorkOrderTasksResponseCodeAndLabel(workOrderTemplateTasks.mapNotNull { it.taskSid }, null)
            persistResponseCodeLabelAndValue(
                workorderTasksCodesResult = workOrderTasksResponseCodeAndLabel.first,
                workorderTasksTemplates = workOrderTasksResponseCodeAndLabel.second,
                workorderTaskSidTaskCodeMap = workOrderTasksResponseCodeAndLabel.third,
            )
        }
        // Fetch Work Order Template IDs and their corresponding work order type ids from the database.
        val workOrderTemplates =
            configDatabase.cW_WOTemplateBaseQueries.selectAll()
                .executeAsList()
                .associateBy({ it.woTemplateId }, { it.workOrderTypeId })

        // Persist work order template tasks into the database if they exist.
        if (!workOrderTemplateTasks.isNullOrEmpty()) {
            workOrderTemplates.forEach { (woTemplateId, workOrderTypeId) ->
                workOrderTemplateTasks
                    .filter {
                        // Template ids are compared as strings, because the fetched tasks carry
                        // woTemplateId as a string.
                        it.woTemplateId == woTemplateId.toString()
                    }.forEach {
                        // Tasks without a taskSid are not stored.
                        it.taskSid?.toLong()?.let { taskSid ->
                            configDatabase.domainItemTaskQueries.insertInto(
                                DomainItemTask(
                                    assignedTo = it.assignedTo?.toLong(),
                                    assignedToName = it.assignedToName,
                                    comments = it.comments,
                                    description = it.description,
                                    domainItemTypeInfo_id = workOrderTypeId,
                                    domainTypeId = it.domainId?.toLong(),
                                    duration = it.duration?.toLong(),
                                    effort = it.effort?.toString(),
                                    taskName = it.taskName,
                                    taskSeqId = it.taskSeqId?.toLong(),
                                    taskSid = taskSid,
                                ),
                            )
                        }
                    }
            }
        }
    }

    override suspend fun fetchWorkOrderTemplateTasks(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        woTemplateIds: List<String>,
    ): List<WorkOrderTemplateTask>? {
        // An empty id list returns null without calling the server.
        return if (woTemplateIds.isNotEmpty()) {
            pelnetixService.fetchWorkOrderTemplateTasks(woTemplateIds)
        } else {
            null
        }
    }
}
