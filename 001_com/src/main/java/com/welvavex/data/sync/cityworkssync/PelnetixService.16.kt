package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskTemplate
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTemplateTask
import com.welvavex.kmp.pelnetix.api.models.tasks.AddTasksApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.ByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.ByWorkOrderTemplateApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.TemplatesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn

@StabilityInferred(parameters = 0)
class PelnetixService : PelnetixServiceInterface, DbClient {

    //----------------------------------------------------------------Work Order Tasks----------------------------------------------------------------//

    override suspend fun addWorkOrderTask(addTasksRequest: AddTasksApiRequest): List<WOTask> {
        return try {
            val tasksApi = getPelnetixApi().getTasks()
            val request = tasksApi.add(addTasksRequest)
            // A status of 0 is the only success. Any other status throws, and the catch below logs
            // it a second time before rethrowing it unchanged.
            if (request.status != 0) {
                errorLog("Add WorkOrder Tasks By Workorder Id Request has failed. Error Code = ${request.errorMessages}")
                throw ApiError(request.status, getErrorOrWarningMessages(request))
            }
            if (request.value == null) {
                warn("Add WorkOrder Tasks By Workorder Id Request returned null value. Warning: ${request.warningMessages}")
            }
            // Callers cannot tell a null value from an empty result; only the warning records the
            // difference.
            request.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error Adding WorkOrder Task By Workorder Id services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderTasks(workOrderIds: List<String>): List<WOTask> {
        return try {
            val tasksApi = getPelnetixApi().getTasks()

            val request = ByWorkOrderApiRequest(workOrderIds)
            val response = tasksApi.byWorkOrder(request)
            if (response.status != 0) {
                errorLog("Fetching WorkOrder Tasks By Workorder Ids Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching WorkOrder Tasks By Workorder Ids Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Tasks By Workorder Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * The Triple holds codes, templates and the map, in that order, which is not the order they
     * are fetched in. The third element is never null: a null or empty caller map is replaced by
     * the fetched one.
     */
    override suspend fun fetchWorkOrderTasksResponseCodeAndLabel(
        workorderTaskSidList: List<Int>,
        workorderTaskSidTaskCodeMap: Map<Int, String>?
    ): Triple<List<WorkOrderTaskCodes>, List<WorkOrderTaskTemplate>, Map<Int, String>?> {
        info("-- WorkOrder Tasks Templates --")

        // Templates are fetched first, so if they fail, the exception propagates and codes are
        // never requested.
        val workorderTasksTemplatesResult = fetchWorkOrderTasksTemplates(
            workorderTaskSidList
        )

        info("-- WorkOrder Tasks Codes --")
        val workorderTasksCodesResult = fetchWorkOrderTaskCodes(
            workorderTaskSidList
        )

        // Without a caller-provided map, fall back to each task's response code
        val taskSidCodesMap = if(
            workorderTaskSidTaskCodeMap.isNullOrEmpty()
        ){
            // For duplicate taskSids the last entry wins; codes (5,"A") and (5,"B") give {5:"B"}.
            workorderTasksCodesResult.associate { it.taskSid to it.responseCode }
        }else{
            // A non-empty caller map is returned as given and is not merged with the fetched
            // codes.
            workorderTaskSidTaskCodeMap
        }

        return Triple(workorderTasksCodesResult, workorderTasksTemplatesResult, taskSidCodesMap)
    }

    override suspend fun fetchWorkOrderTemplateTasks(
        workOrderTemplateIds: List<String>
    ): List<WorkOrderTemplateTask> {
        return try {
            val tasksApi = getPelnetixApi().getTasks()

            val request = ByWorkOrderTemplateApiRequest(null, workOrderTemplateIds)
            val response = tasksApi.byWorkOrderTemplate(request)
            if (response.status != 0) {
                errorLog("Fetching WorkOrder Template Tasks By WorkOrder Template Ids Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching WorkOrder Template Tasks By WorkOrder Template Ids Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Template Tasks By WorkOrder Template Ids services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderTasksTemplates(
        taskSids: List<Int>
    ): List<WorkOrderTaskTemplate> {
        return try {
            val tasksApi =  getPelnetixApi().getTasks()

            val request = TemplatesApiRequest(null, taskSids)
            val response = tasksApi.templates(request)
            if (response.status != 0) {
                errorLog("Fetching WorkOrder Tasks Templates By Task SIds Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching WorkOrder Tasks Templates By Task SIds Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Tasks Templates By Task SIds services from pelnetix", e)
            throw e
        }
    }
}
