package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import tables.forms.DomainValue
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.updateAttributeDefinition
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
import tables.DomainItem
import tables.tasks.DomainItemTask

class WorkOrderTasks(
    private val pelnetixService: PelnetixServiceInterface,
    private val configCache: ConfigCacheInterface,
) : WorkOrderTasksInterface, DbClient {
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Pushes work order task updates to the server.
     *
     * Refreshes the template tasks of the domain item type first. When creating, it fetches the
     * existing tasks of the work order from the server and matches them with the local task data
     * by TaskSid. If no match is found, a new task is created on the server before it is updated.
     *
     * @param workOrderTaskJsonString JSON string containing task data
     * @param workOrderId The ID of the parent work order, required for creating new tasks
     * @param isCreate Flag indicating whether to create new tasks or update existing ones
     * @param domainItemTypeId The domain item type whose template tasks are refreshed
     */
    override suspend fun workOrderTaskPush(
        workOrderTaskJsonString: String?,
        workOrderId: String?,
        isCreate: Boolean,
        domainItemTypeId: String,
    ) {
        // Runs before the empty check, so the template tasks are refreshed even when there is
        // nothing to push.
        updateLatestTemplateTask(domainItemTypeId)
        // A null or empty string pushes nothing, but the template refresh above has already run.
        if (workOrderTaskJsonString.isNullOrEmpty()) return

        // Fetch task list from server if creating new tasks
        val workOrderTaskListFromServer =
            if (isCreate && !workOrderId.isNullOrEmpty()) {
                // The server list is fetched only when creating with a non-empty work order ID;
                // otherwise it stays null and every task goes down the creation path below.
                pelnetixService.fetchWorkOrderTasks(listOf(workOrderId))
            } else {
                null
            }

        // Parse JSON into structured task data
        val workOrderTaskJsonList =
            kotlinx.serialization.json.Json.decodeFromString(
                ListSerializer(WorkOrderTaskJson.serializer()),
                workOrderTaskJsonString,
            )

        // Process each task in the list
        for (workOrderTaskJson in workOrderTaskJsonList) {
            // Get task code description from domain values
            val taskCode =
                configCache.domainValueDataByDomainNameCache[
                    "cw_wot_task_response_${workOrderTaskJson.taskSid}",
                ]?.firstOrNull { it.id == workOrderTaskJson.taskResponse }?.description ?: ""

            // On create, the first server task with the same TaskSid is reused. If none matches,
            // or there is no server list, a new task is added. A failed add yields null and the
            // task is skipped.
            val woTaskId =
                if (isCreate) {
                    // For creation, try to match with existing server tasks
                    workOrderTaskListFromServer
                        ?.firstOrNull { it.taskSid == workOrderTaskJson.taskSid }
                        ?.woTaskId ?: run {
                        // If no match found, create a new task
                        if (workOrderId != null) {
                            // Reached also when workOrderId is empty rather than null, because
                            // only null is checked here.
                            info(
                                message =
                                    "No matching Work Order Task SID found on server " +
                                        "for TaskSid: ${workOrderTaskJson.taskSid}. " +
                                        "Attempting to create a new task for the work order ID $workOrderId",
                            )
                            addNewWorkOrderTask(workOrderId, workOrderTaskJson, taskCode)
                        } else {
                            info("Work Order ID is null. Cannot create a new Work Order Task.")
                            null
                        }
                    }
                } else {
                    // On update, the ID stored in the local JSON is used as is, with no server
                    // lookup.
                    workOrderTaskJson.woTaskId
                }

            // A missing ID skips only this task; the remaining tasks are still updated.
            if (woTaskId == null) {
                info("Work Order Task ID is null. Cannot update the Work Order Task.")
                continue
            }

            // Update task with new values
            val task =
                PostWorkorderTask(
                    actFinishDate = workOrderTaskJson.taskActualFinishDate,
                    actStartDate = workOrderTaskJson.taskActualStartDate,
                    assignedTo = workOrderTaskJson.taskAssignedTo,
                    comments = workOrderTaskJson.taskComments,
                    status = workOrderTaskJson.taskStatus,
                    taskCode = taskCode,
                    woTaskId = woTaskId,
                )
            // Each task is sent in its own call, so tasks already sent stay updated if a later
            // call throws.
            pelnetixService.updateWorkOrderTasks(task)
        }
    }

    /**
     * Fetches and updates the latest template tasks for a given domain item type.
     *
     * This method retrieves the work order template ID associated with the provided domain item type ID,
     * fetches the latest template tasks from the PelneTix service, and updates the local database
     * with the retrieved data.
     *
     * @param domainItemTypeId The ID of the domain item type for which template tasks are to be fetched.
     */
    private suspend fun updateLatestTemplateTask(domainItemTypeId: String) {
        info("Updating latest template tasks for domain item type ID: $domainItemTypeId")
        // With no template row for this type, the method returns before the delete below, so the
        // stored template tasks are left unchanged.
        val woTemplateId =
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.cW_WOTemplateBaseQueries.findByWorkOrderTypeId(domainItemTypeId),
            )?.woTemplateId ?: run {
                info("Work Order Template ID is null. Cannot fetch the Work Order Template Tasks.")
                return
            }
        // A null result still lets the delete run. Nothing is reinserted then, so the type is left
        // with no stored template tasks.
        val workOrderTemplateTasks =
            fetchWorkOrderTemplateTasks(
                pelnetixService = pelnetixService,
                configDatabase = configDatabase,
                listOf(woTemplateId.toString()),
            )
        // Replace the stored template tasks of this domain item type
        configDatabase.domainItemTaskQueries.deleteByDomainItemTypeId(domainItemTypeId)
        // Also rewrites response-code domain values and the task_response attribute for every
        // fetched TaskSid, not just this type's.
        persistWorkOrderTemplateTasks(workOrderTemplateTasks, pelnetixService, configDatabase)
    }

    /**
     * Creates a new work order task on the server.
     *
     * Adds a new task to an existing work order using data from the provided task JSON object.
     * Logs the result of the operation, including success or failure status.
     *
     * @param workOrderId The ID of the parent work order
     * @param workOrderTaskJson Object containing the task details to create
     * @param taskCode Description code for the task response
     * @return The server-assigned ID for the new task, or null if creation failed
     */
    private suspend fun addNewWorkOrderTask(
        workOrderId: String,
        workOrderTaskJson: WorkOrderTaskJson,
        taskCode: String,
    ): Int? {
        // Add the task to the work order
        val addWorkOrderTaskResult =
            pelnetixService.addWorkOrderTask(
                addTasksRequest =
                    AddTasksApiRequest(
                        actFinishDate = workOrderTaskJson.taskActualFinishDate,
                        actStartDate = workOrderTaskJson.taskActualStartDate,
                        assignedTo = workOrderTaskJson.taskAssignedTo,
                        comments = workOrderTaskJson.taskComments,
                        status = workOrderTaskJson.taskStatus,
                        taskCode = taskCode,
                        taskSids =
                            workOrderTaskJson.taskSid?.let {
                                // A task without a TaskSid sends null taskSids rather than an
                                // empty list.
                                listOf(it)
                            },
                        workorderId = workOrderId,
                        workorderSid = 0L,
                    ),
            )
        // Only the first returned task is used; an empty result counts as a failed creation.
        val newWoTaskId = addWorkOrderTaskResult.firstOrNull()?.woTaskId

        // Log the result
        if (newWoTaskId != null) {
            info(
                message =
                    "Successfully created new Work Order Task for WorkOrderId: $workOrderId" +
                        " and woTaskId: $newWoTaskId.",
            )
        } else {
            info("Failed to create Work Order Task for WorkOrderId: $workOrderId.")
        }

        return newWoTaskId
    }

    /**
     * Sets work order task data to a domain item.
     *
     * Converts a list of [WOTask] objects into [WorkOrderTaskJson] format and stores
     * the resulting JSON in the domain item's task attribute.
     *
     * @param domainItem The domain item to update with task data
     * @param workOrderTaskList List of tasks to be added to the domain item
     */
    override fun setWorkOrderTask(
        domainItem: DomainItem,
        workOrderTaskList: List<WOTask>,
    ) {
        // An empty input list still stores "[]" under cw_tasks_json, replacing any earlier value.
        val workOrderTaskJsonList = mutableListOf<WorkOrderTaskJson>()
        // Converts the [workOrderTaskList] to a list of [WorkOrderTaskJson] objects.
        for (workOrderTask in workOrderTaskList) {
            val taskResponseDomainValueId =
                configCache.domainValueDataByDomainNameCache[
                    "cw_wot_task_response_${workOrderTask.taskSid}",
                ]?.firstOrNull {
                    // This is the reverse of the lookup in workOrderTaskPush. For example, if
                    // TaskSid 12 has codes ["A", "B"], a task with code "B" gets taskResponse "1".
                    // An unknown code gives "".
                    it.description == workOrderTask.taskCode
                }?.id ?: ""

            val workOrderTaskJson =
                WorkOrderTaskJson(
                    taskDescription = workOrderTask.description,
                    taskAssignedTo = workOrderTask.assignedTo,
                    taskAssignedToName = workOrderTask.assignedToName,
                    taskActualStartDate = workOrderTask.actStartDate,
                    taskActualFinishDate = workOrderTask.actFinishDate,
                    taskResponse = taskResponseDomainValueId.toString(), // code is the domain value id
                    taskComments = workOrderTask.comments,
                    taskStatus = workOrderTask.status,
                    woTaskId = workOrderTask.woTaskId,
                    taskSid = workOrderTask.taskSid,
                )

            workOrderTaskJsonList.add(workOrderTaskJson)
        }

        // Serializes the list to a JSON element.
        val json =
            kotlinx.serialization.json.Json.encodeToJsonElement(
                ListSerializer(WorkOrderTaskJson.serializer()),
                workOrderTaskJsonList,
            )

        // Sets the task attribute in DomainItemDataHelper.
        DomainItemDataHelper.setValueForKey(
            key = "cw_tasks_json",
            value = json,
            valuesJson = domainItem.values_json,
        )
    }

    /**
     * Sets work order template task data to a domain item data.
     *
     * Converts template tasks for the specified domain item type into [WorkOrderTaskJson] format
     * and stores the resulting JSON in the domain item data.
     *
     * @param domainItemData The domain item data to update
     * @param domainItemTypeId The domain item type ID to filter template tasks
     */
    override fun setWorkOrderTemplateTask(
        domainItemData: DomainItemData,
        domainItemTypeId: String,
    ) {
        // A type with no cached template tasks still stores "[]".
        val workOrderTaskJsonList = mutableListOf<WorkOrderTaskJson>()
        val templateTasks = configCache.templateTaskByDomainItemTypeId[domainItemTypeId]
        // Converts the [templateTasks] to a list of [WorkOrderTaskJson] objects.
        templateTasks?.forEach { domainItemTask ->
            val taskResponseDomainValueId =
                configCache.domainValueDataByDomainNameCache[
                    "cw_wot_task_response_${domainItemTask.taskSid}",
                ]?.firstOrNull {
                    // The template task's description is matched against the response-code
                    // descriptions; no match leaves the response empty.
                    it.description == domainItemTask.description
                }?.id ?: ""

            val workOrderTaskJson =
                WorkOrderTaskJson(
                    taskDescription = domainItemTask.description,
                    taskAssignedTo = domainItemTask.assignedTo?.toInt(),
                    taskAssignedToName = domainItemTask.assignedToName,
                    taskActualStartDate = null,
                    taskActualFinishDate = null,
                    taskResponse = taskResponseDomainValueId.toString(), // code is the domain value id
                    taskComments = domainItemTask.comments,
                    taskStatus = null,
                    woTaskId = Sequence.nextVal.toInt(),
                    taskSid = domainItemTask.taskSid?.toInt(),
                )

            workOrderTaskJsonList.add(workOrderTaskJson)
        }

        // Serializes the list to a JSON element.
        val json =
            kotlinx.serialization.json.Json.encodeToJsonElement(
                ListSerializer(WorkOrderTaskJson.serializer()),
                workOrderTaskJsonList,
            )

        // Sets the task attribute in the domain item data.
        domainItemData.set(
            key = "cw_tasks_json",
            value = json,
        )
    }

    /**
     * Persists response code labels and values from the provided lists to the configuration database.
     *
     * This method processes the given lists of work order task codes and templates, extracting response codes
     * and their corresponding labels. It then inserts these values into the domain values table in the database.
     * Additionally, it updates the attribute definition for the `task_response` attribute with the parsed
     * response labels and default values.
     *
     * @param workorderTasksCodesResult List of work order task codes containing response codes.
     * @param workorderTasksTemplates List of work order task templates containing response labels.
     * @param workorderTaskSidTaskCodeMap Task code per task SID, used to find the default value.
     */
    override fun persistResponseCodeLabelAndValue(
        workorderTasksCodesResult: List<WorkOrderTaskCodes>,
        workorderTasksTemplates: List<WorkOrderTaskTemplate>,
        workorderTaskSidTaskCodeMap: Map<Int, String?>,
    ) {
        // Keyed by TaskSid as a string, so templates that share a TaskSid end up with one entry
        // holding the same code list.
        val responseLabelCodeMap = mutableMapOf<String, List<String>>()
        workorderTasksTemplates.forEach { workorderTasksTemplate ->
            responseLabelCodeMap[workorderTasksTemplate.taskSid.toString()] =
                workorderTasksCodesResult
                    .filter { it.taskSid == workorderTasksTemplate.taskSid }
                    .mapNotNull { it.responseCode }
        }

        val domainValues = mutableListOf<DomainValue>()
        responseLabelCodeMap.forEach {
            // The position of each code becomes both its domain value ID and its sort order. For
            // example, codes ["A", "B"] for TaskSid 12 become "0"→"A" and "1"→"B" in
            // cw_wot_task_response_12. Changing the server's code order therefore changes the
            // meaning of stored IDs.
            it.value.forEachIndexed { index, responseCode ->
                domainValues.add(
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "cw_wot_task_response_${it.key}",
                        code = index.toString(),
                        description = responseCode,
                        sortOrder = index.toLong(),
                    ),
                )
            }
        }
        configDatabase.insertDomainValues(domainValues)

        val taskParseValueRegexMap =
            workorderTasksTemplates.associate {
                // The default is the position of the task's own code in the list. For example,
                // code "B" in ["A", "B"] gives "1". A code that is missing or not in the list
                // gives "-1". A template with a null TaskSid throws here.
                val defaultValue = responseLabelCodeMap[it.taskSid.toString()]?.indexOf(workorderTaskSidTaskCodeMap[it.taskSid!!])
                it.taskSid to
                    mapOf(
                        "responseLabel" to it.responseLabel,
                        "defaultValue" to defaultValue.toString(),
                    )
            }

        // If the form definition or its task_response attribute is not cached, the codes are still
        // stored but no label or default is written.
        configCache
            .formDefinitionAttributeDefinitionsCache[WorkOrderConfigurations.workorderClassificationFormDefinitionId]
            ?.get("task_response")
            ?.apply {
                // The result maps each TaskSid to its responseLabel and defaultValue, for example
                // {"12": {"responseLabel": ..., "defaultValue": "1"}}. Duplicate TaskSids keep the
                // last template.
                parseValueRegex =
                    json.encodeToString(
                        MapSerializer(
                            Int.serializer().nullable,
                            MapSerializer(String.serializer(), String.serializer().nullable),
                        ),
                        taskParseValueRegexMap,
                    )
                // apply changes the cached definition in place, so the cache and the database
                // agree after this call.
                configDatabase.updateAttributeDefinition(this)
            }
    }

    override suspend fun fetchAndPersistWorkOrderTemplateTasks(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        woTemplateIds: List<String>,
    ) {
        info("Fetching Workorder Template Tasks...")
        val workOrderTemplateTasks =
            fetchWorkOrderTemplateTasks(
                pelnetixService = pelnetixService,
                configDatabase = configDatabase,
                woTemplateIds = woTemplateIds,
            )
        persistWorkOrderTemplateTasks(workOrderTemplateTasks, pelnetixService, configDatabase)
    }

    private suspend fun persistWorkOrderTemplateTasks(
        workOrderTemplateTasks: List<WorkOrderTemplateTask>?,
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
    ) {
        // A non-null but empty list still calls the server, with no TaskSids.
        if (workOrderTemplateTasks != null) {
            workOrderTemplateTasks
                .mapNotNull { it.taskSid }
                .let { taskSids ->
                    pelnetixService
                        .fetchWorkOrderTasksResponseCodeAndLabel(taskSids, null)
                        .let { (workorderTasksCodesResult, workorderTasksTemplates, workorderTaskSidTaskCodeMap) ->
                            persistResponseCodeLabelAndValue(
                                workorderTasksCodesResult = workorderTasksCodesResult,
                                workorderTasksTemplates = workorderTasksTemplates,
                                workorderTaskSidTaskCodeMap = workorderTaskSidTaskCodeMap.orEmpty(),
                            )
                        }
                }
        }

        // Read after the response codes are persisted. If one template ID appears under several
        // types, only the last type is kept.
        val workOrderTemplates =
            configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList().associate {
                it.woTemplateId to it.workOrderTypeId
            }

        // A null or empty list inserts no template tasks.
        if (workOrderTemplateTasks.isNullOrEmpty()) return
        // Every stored template is checked, not only the requested IDs, and tasks match their
        // template by string comparison of the ID.
        workOrderTemplates.forEach { (woTemplateId, workOrderTypeId) ->
            workOrderTemplateTasks
                .filter { it.woTemplateId == woTemplateId.toString() }
                .let { templateTasks ->
                    templateTasks.forEach { templateTask ->
                        templateTask.taskSid?.let {
                            // Tasks without a TaskSid are not stored. Rows are inserted without
                            // deleting first, so callers that need a clean set delete beforehand.
                            configDatabase.domainItemTaskQueries.insertInto(
                                DomainItemTask(
                                    assignedTo = templateTask.assignedTo?.toLong(),
                                    assignedToName = templateTask.assignedToName,
                                    comments = templateTask.comments,
                                    description = templateTask.description,
                                    domainItemTypeId = workOrderTypeId,
                                    domainId = templateTask.domainId?.toLong(),
                                    duration = templateTask.duration?.toLong(),
                                    effort = templateTask.effort?.toString(),
                                    taskName = templateTask.taskName,
                                    seqId = templateTask.taskSeqId?.toLong(),
                                    taskSid = it.toLong(),
                                ),
                            )
                        }
                    }
                }
        }
    }

    /**
     * An empty ID list returns null without a server call.
     */
    override suspend fun fetchWorkOrderTemplateTasks(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        woTemplateIds: List<String>,
    ): List<WorkOrderTemplateTask>? =
        if (woTemplateIds.isNotEmpty()) {
            pelnetixService.fetchWorkOrderTemplateTasks(woTemplateIds)
        } else {
            null
        }
}
