package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.PostWorkorderTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkorderUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.TaskCodesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import io.ktor.client.call.body
import io.ktor.http.contentLength
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel

/**
 * Pelnetix calls that fetch work order task codes, query results and attachments,
 * and that update work order tasks.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Fetches the WorkOrder Tasks Codes By List of Task SIds from Pelnetix BackEnd
     */
    override suspend fun fetchWorkOrderTaskCodes(taskSids: List<Int>): List<WorkOrderTaskCodes> {
        // An empty list returns early without any network call.
        if (taskSids.isEmpty()) {
            warn("Fetching WorkOrder Tasks Codes By Task SIds Request can't be performed with empty tasksSids.")
            return emptyList()
        } else {
            try {
                val taskCodesApiRequest =
                    TaskCodesApiRequest(
                        taskSids = taskSids
                    )
                val apiResponse = getPelnetixApi()
                    .getTasks()
                    .taskCodes(taskCodesApiRequest)
                // A non-zero status means the request failed. The ApiError is logged again by the
                // catch below and then rethrown to the caller.
                if (apiResponse.status != 0) {
                    errorLog("Fetching WorkOrder Tasks Codes By Task SIds Request has failed for taskSids - $taskSids. Error Code = ${apiResponse.errorMessages}")
                    val errorMessage = getErrorOrWarningMessages(apiResponse)
                    throw ApiError(apiResponse.status, errorMessage)
                }
                if (apiResponse.value == null) {
                    warn("Fetching WorkOrder Tasks Codes By Task SIds Request returned null value. Warning: ${apiResponse.warningMessages}")
                }

                // A null value and a genuinely empty result both reach the caller as an empty
                // list.
                val workOrderUserQueryResults = apiResponse.value ?: emptyList()
                return workOrderUserQueryResults
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Tasks Codes By Task SIds services from pelnetix", e)
                throw e
            }
        }
    }

    /**
     * Get Default WorkOrder Response for the given submitter id and status
     */
    override suspend fun fetchDefaultWorkOrderQueryResponse(
        submitToId: Int,
        statusList: List<String>
    ): QueryResult<WorkOrderQueryResult>? {
        try {
            // Builds a SQL-style IN list, e.g. ["Open","Closed"] gives "('Open','Closed')". Status
            // values are inserted as-is, and an empty statusList leaves the string as just "(".
            var statusString = "("
            statusList.forEachIndexed { i, status ->
                if (i == statusList.size - 1) {
                    statusString += "'$status')"
                } else {
                    statusString += "'$status',"
                }
            }
            // The filter selects work orders submitted to submitToId whose status is in the list
            // built above.
            val workOrderQueryApiRequest = WorkOrderQueryApiRequest(
                    "WorkOrder(SubmitToSid = $submitToId AND Status IN $statusString)",
                    "", "WorkOrderSid", false, 1,
                    1000
                )

            val apiResponse = getPelnetixApi()
                .getQuery()
                .query(workOrderQueryApiRequest)
            if (apiResponse.status != 0) {
                errorLog("Default WorkOrder Query Request has failed. Error Code = ${apiResponse.errorMessages}")
                val errorMessage = getErrorOrWarningMessages(apiResponse)
                throw ApiError(apiResponse.status, errorMessage)
            }
            if (apiResponse.value == null) {
                warn("Default WorkOrder Query Request returned null value. Warning: ${apiResponse.warningMessages}")
            }

            // A null value is replaced by an empty QueryResult, so this path never returns null
            // despite the nullable return type.
            val defaultWorkOrderQueryResponse = apiResponse.value ?: QueryResult()
            return defaultWorkOrderQueryResponse
        } catch (e: Exception) {
            errorLog("error fetching Default WorkOrder Query services from pelnetix", e)
            throw e
        }
    }

    /**
     * Get the Query Response for the given query id
     */
    override suspend fun fetchWorkOrderUserQueryResponse(queryId: Int): QueryResult<WorkOrderUserQueryResult>? {
        try {
            val workorderUserQueryByIdRequest =
                WorkorderUserQueryByIdRequest(
                    queryId,
                    null,
                    false,
                    "WorkOrderSid",
                    1,
                    1000
                )
            val apiResponse = getPelnetixApi()
                .getQuery()
                .queryRunById(workorderUserQueryByIdRequest)
            if (apiResponse.status != 0) {
                errorLog(
                    "WorkOrder User Query Request has failed. " +
                            "Failed to Download WorkOrder Ids for QueryId $queryId. Error Code = ${apiResponse.errorMessages}"
                )
                val errorMessage = getErrorOrWarningMessages(apiResponse)
                throw ApiError(apiResponse.status, errorMessage)
            }
            if (apiResponse.value == null) {
                warn("WorkOrder User Query Request returned null value. Warning: ${apiResponse.warningMessages}")
            }

            // Unlike the other fetches, a null value is passed through to the caller rather than
            // replaced with an empty result.
            val workOrderUserQueryResponse = apiResponse.value
            return workOrderUserQueryResponse
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder User Query services from pelnetix", e)
            throw e
        }
    }

    /**
     * Updates the given WorkOrder Tasks with Pelnetix
     * Response is the status code of the response
     */
    override suspend fun updateWorkOrderTasks(postWorkorderTask: PostWorkorderTask): String {
        try {
            val apiResponse = getPelnetixApi()
                .getTasks()
                .update(postWorkorderTask)
            if (apiResponse.status != 0) {
                errorLog("Updating WorkOrder Tasks has failed. Error Code = ${apiResponse.errorMessages}")
                val errorMessage = getErrorOrWarningMessages(apiResponse)
                throw ApiError(apiResponse.status, errorMessage)
            }
            if (apiResponse.value == null) {
                warn("Updating WorkOrder Tasks returned null value. Warning: ${apiResponse.warningMessages}")
                return ""
            }

            // Any non-zero status has already thrown, so a successful update always returns "0".
            return apiResponse.status.toString()
        } catch (e: Exception) {
            errorLog("error Updating WorkOrder Tasks service from pelnetix", e)
            // Every failure, including the ApiError thrown above, ends here. Callers get "" for
            // both a failure and a null value, and "0" only on success.
            return ""
        }
    }

    /**
     * Download the attachment file given the attachment path and attachment id
     */
    override suspend fun downloadPelnetixAttachmentFile(
        attachmentId: Int,
        attachmentPath: String
    ): ByteReadChannel? {
        try {
            // The attachment is requested by its id
            val body = "{\"AttachmentId\":$attachmentId}"
            val apiResponse =
                getPelnetixApi().getAttachments().downloadAttachmentFile(attachmentPath, body)
                    .execute()
            // Only 200 OK is accepted; every other status, including other 2xx codes, is treated
            // as a failure.
            if (apiResponse.status != HttpStatusCode.OK) {
                errorLog("Download Attachment File has failed. Error Code = ${apiResponse.status}")
                val errorMessage = "Downloading Attachment File has failed with status code ${apiResponse.status.value}"
                throw ApiError(apiResponse.status.value, errorMessage)
            }
            println("Download Attachments - ContentLength ${apiResponse.contentLength()} ")
            return apiResponse.body<ByteReadChannel>()
        } catch (e: Exception) {
            errorLog("error Download Attachment File service from pelnetix", e)
            // Any failure, including a non-OK status, is reported to the caller as null instead of
            // an exception.
            return null
        }
    }
}
