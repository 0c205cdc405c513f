/*
 * Each method gets the API client from getPelnetixApi() and sends one request. A non-zero status
 * is logged and turned into an ApiError built from getErrorOrWarningMessages. A null value is
 * logged as a warning and usually replaced with an empty default. The outer catch logs every
 * exception, including that ApiError. The fetch methods rethrow it, while updateWorkOrderTasks
 * returns an empty string instead.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.PostWorkorderTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskTemplate
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkorderUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.TaskCodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.TemplatesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

// Pelnetix calls that fetch work order task templates, task codes, and query results,
// and that update work order tasks. Each call logs its failure.
//
// Members used here, declared elsewhere in this class:
//   private fun getPelnetixApi(): PelnetixApiUtil
//   fun getErrorOrWarningMessages(result: BaseApiResponse): String
class PelnetixService(
    private val pelnetixApiUtil: () -> PelnetixApiUtil,
    private val dbClient: dagger.Lazy<DbClient>,
    private val mobileAppDnsName: () -> String,
    private val pelnetixAuthHeaderUtil: PelnetixHeaderUtil,
): PelnetixServiceInterface, DbClient by dbClient.get() {

    /**
     * taskSids is sent as given, even when empty, unlike fetchWorkOrderTaskCodes. An ApiError
     * thrown below is caught by this method's own catch, so it is logged a second time before
     * reaching the caller.
     */
    override suspend fun fetchWorkOrderTasksTemplates(taskSids: List<Int>): List<WorkOrderTaskTemplate> {
        try {
            val response = getPelnetixApi().tasks.templates(
                TemplatesApiRequest(
                    taskSids = taskSids,
                )
            )

            // Only status 0 counts as success. Every other value fails the call, whatever is in
            // value.
            if (response.status != 0) {
                errorLog("Fetching WorkOrder Tasks Templates By Task SIds Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("Fetching WorkOrder Tasks Templates By Task SIds Request returned null value. Warning: ${response.warningMessages}")
            }

            // A null value and an empty list both come back as an empty list, so callers cannot
            // tell them apart.
            return response.value ?: listOf()
        } catch (e: Exception) {
            // This catches both transport exceptions and the ApiError thrown above. It rethrows
            // them unchanged after logging.
            errorLog("error fetching WorkOrder Tasks Templates By Task SIds services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderTaskCodes(taskSids: List<Int>): List<WorkOrderTaskCodes> {
        // An empty list returns before any network call, without an error, so callers get an empty
        // result rather than a failed request.
        if (taskSids.isEmpty()) {
            warn("Fetching WorkOrder Tasks Codes By Task SIds Request can't be performed with empty tasksSids.")
            return listOf()
        }

        try {
            val response = getPelnetixApi().tasks.taskCodes(
                TaskCodesApiRequest(
                    taskSids = taskSids,
                )
            )

            if (response.status != 0) {
                errorLog("Fetching WorkOrder Tasks Codes By Task SIds Request has failed for taskSids - $taskSids. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("Fetching WorkOrder Tasks Codes By Task SIds Request returned null value. Warning: ${response.warningMessages}")
            }

            return response.value ?: listOf()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Tasks Codes By Task SIds services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchDefaultWorkOrderQueryResponse(
        submitToId: Int,
        statusList: List<String>
    ): QueryResult<WorkOrderQueryResult> {
        try {
            // The statuses are built into an IN list. For example, ["Open","Hold"] becomes
            // ('Open','Hold'), with the closing parenthesis added only after the last element.
            var statusString = "("
            statusList.forEachIndexed { index, status ->
                statusString += if(index == statusList.size - 1) "'$status')"
                else "'$status',"
            }
            // With submitToId 42 the query becomes WorkOrder(SubmitToSid = 42 AND Status IN
            // ('Open','Hold')). It is sorted ascending by WorkOrderSid and asks for 1000 rows
            // starting at offset 1, so one call fetches a single page.
            val response = getPelnetixApi().query.query(
                WorkOrderQueryApiRequest(
                    queryString = "WorkOrder(SubmitToSid = $submitToId AND Status IN $statusString)",
                    samplingInterval = "",
                    orderBy = "WorkOrderSid",
                    orderByDesc = false,
                    offset = 1,
                    limit = 1000
                )
            )

            if (response.status != 0) {
                errorLog("Default WorkOrder Query Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("Default WorkOrder Query Request returned null value. Warning: ${response.warningMessages}")
            }

            // If value is null, a new QueryResult from its no-argument constructor is returned
            // instead, so this method never returns null.
            return response.value ?: QueryResult<WorkOrderQueryResult>()
        } catch (e: Exception) {
            errorLog("error fetching Default WorkOrder Query services from pelnetix", e)
            throw e
        }
    }

    /**
     * Unlike the other fetch methods, the return type is nullable. A null value is passed straight
     * to the caller after the warning.
     */
    override suspend fun fetchWorkOrderUserQueryResponse(queryId: Int): QueryResult<WorkOrderUserQueryResult>? {
        try {
            // This runs a stored query chosen by queryId, with the same ascending WorkOrderSid
            // order and 1000-row page as the default query.
            val response = getPelnetixApi().query.queryRunById(
                WorkorderUserQueryByIdRequest(
                    qid = queryId,
                    orderByDesc = false,
                    orderBy = "WorkOrderSid",
                    offset = 1,
                    limit = 1000
                )
            )

            if (response.status != 0) {
                errorLog(
                    "WorkOrder User Query Request has failed. Failed to Download WorkOrder Ids for QueryId $queryId. " +
                            "Error Code = ${response.errorMessages}"
                )
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("WorkOrder User Query Request returned null value. Warning: ${response.warningMessages}")
            }

            return response.value
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder User Query services from pelnetix", e)
            throw e
        }
    }

    /**
     * The returned string is "0" after a successful update. It is empty when value is null or when
     * any exception occurs, including the ApiError thrown here, and nothing is rethrown.
     */
    override suspend fun updateWorkOrderTasks(postWorkorderTask: PostWorkorderTask): String {
        try {
            val response = getPelnetixApi().tasks.update(postWorkorderTask)
            if (response.status != 0) {
                errorLog("Updating WorkOrder Tasks has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("Updating WorkOrder Tasks returned null value. Warning: ${response.warningMessages}")
                return ""
            }
            // Reaching this line means status was 0, because non-zero status has already thrown,
            // so this always returns "0".
            return response.status.toString()
        } catch (e: Exception) {
            errorLog("error Updating WorkOrder Tasks service from pelnetix", e)
            // Swallowing the exception makes a failed update look the same as a null-value
            // response to the caller.
            return ""
        }
    }
}
