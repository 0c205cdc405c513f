/*
 * Wraps calls to the pelnetix work-order and task endpoints, reached through getPelnetixApi() from
 * DbClient, in suspend functions that return plain lists. Each of the four single-call methods
 * builds or passes a request, awaits the result, and treats any nonzero status as failure by
 * logging and throwing ApiError with getErrorOrWarningMessages. A null value on success is logged
 * as a warning and becomes an empty list. fetchWorkOrderTasksResponseCodeAndLabel runs two lookups
 * one after the other and bundles their results with a task-code map into one Triple.
 */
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
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntities
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn

@StabilityInferred(parameters = 0)
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchWorkOrderEntitiesByWorkOrderIds(workOrderSids: List<Long>, getGisData: Boolean): List<WorkOrderEntity> {
        try {
            // getGisData is passed by position as the first constructor argument, and the ids are
            // passed by name.
            val result = getPelnetixApi().workOrder.entities(WorkOrderEntities(getGisData, workOrderSids = workOrderSids))
            // Only status 0 counts as success. The ApiError thrown here is caught by the catch
            // below, so the failure is logged twice and then rethrown unchanged.
            if (result.status != 0) {
                val error = "Fetching WorkOrder Entities By Workorder Ids Request has failed. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // A successful call with no value is not an error. Callers get an empty list and need
            // no null check.
            if (result.value == null) {
                warn("Fetching WorkOrder Entities By Workorder Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            // Catching Exception also catches coroutine cancellation, but the rethrow lets it keep
            // propagating.
            errorLog("error fetching WorkOrder Entities By Workorder Ids services from pelnetix", e)
            throw e
        }
    }
    /**
     * The returned tasks come from the add response, not from a later fetch. An empty list can
     * mean success with a null value.
     */
    override suspend fun addWorkOrderTask(addTasksRequest: AddTasksApiRequest): List<WOTask> {
        try {
            val result = getPelnetixApi().tasks.add(addTasksRequest)
            if (result.status != 0) {
                val error = "Add WorkOrder Tasks By Workorder Id Request has failed. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Add WorkOrder Tasks By Workorder Id Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("error Adding WorkOrder Task By Workorder Id services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderTasks(workOrderIds: List<String>): List<WOTask> {
        try {
            val pelnetixApi = getPelnetixApi().tasks
            // The string work-order ids go into the request as given. An empty list is sent as is,
            // with no local short-circuit.
            val request = ByWorkOrderApiRequest(workOrderIds = workOrderIds)
            val result = pelnetixApi.byWorkOrder(request)
            if (result.status != 0) {
                val error = "Fetching WorkOrder Tasks By Workorder Ids Request has failed. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Fetching WorkOrder Tasks By Workorder Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Tasks By Workorder Ids services from pelnetix", e)
            throw e

        }
    }

    /**
     * There is no try here, so an exception from either lookup reaches the caller. The templates
     * are fetched before the codes, and a failure in the first stops the second.
     */
    override suspend fun fetchWorkOrderTasksResponseCodeAndLabel(
        workorderTaskSidList: List<Int>,
        workorderTaskSidTaskCodeMap: Map<Int, String>?
    ): Triple<List<WorkOrderTaskCodes>, List<WorkOrderTaskTemplate>, Map<Int, String>?> {
        info("-- WorkOrder Tasks Templates --")
        val workorderTasksTemplates = fetchWorkOrderTasksTemplates(workorderTaskSidList)
        info("-- WorkOrder Tasks Codes --")
        val workorderTasksCodesResult = fetchWorkOrderTaskCodes(workorderTaskSidList)
        // Use the provided map if it has entries, otherwise build one from the fetched task codes
        val taskSidResponseCodeMap = workorderTaskSidTaskCodeMap?.takeIf { it.isNotEmpty() }
            ?: workorderTasksCodesResult.associate { it.taskSid to it.responseCode }
        // For example, if the map is null or {} and codes arrive for sids 5 and 7, the map becomes
        // {5 to its code, 7 to its code}. A non-empty map is returned as given even if it
        // disagrees with the fetched codes. When two codes share a taskSid, associate keeps the
        // last one.
        return Triple(workorderTasksCodesResult, workorderTasksTemplates, taskSidResponseCodeMap)
    }

    override suspend fun fetchWorkOrderTemplateTasks(workOrderTemplateIds: List<String>): List<WorkOrderTemplateTask> {
        try {
            // Templates are looked up by string ids, unlike the numeric sids used for entities.
            val request = ByWorkOrderTemplateApiRequest(workOrderTemplateIds = workOrderTemplateIds)
            val result = getPelnetixApi().tasks.byWorkOrderTemplate(request)
            if (result.status != 0) {
                val error = "Fetching WorkOrder Template Tasks By WorkOrder Template Ids Request has failed. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Fetching WorkOrder Template Tasks By WorkOrder Template Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            // The rethrow passes the original exception type, including ApiError, back to the
            // caller.
            errorLog("error fetching WorkOrder Template Tasks By WorkOrder Template Ids services from pelnetix", e)
            throw e
        }
    }
}
