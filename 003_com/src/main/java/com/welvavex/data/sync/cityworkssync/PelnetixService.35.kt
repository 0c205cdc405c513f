package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskResultsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseStatusItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.caseinspectionrequest.CaseInspectionRequestByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseTaskCommentsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskresults.CaseTaskResultsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryByIdApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult

/*
 * This file holds one part of the PelnetixService class: the fetch functions
 * that call the Pelnetix API for case inspection requests, statuses, tasks,
 * task comments and results, types, user queries and violations. Each one runs
 * its request through executeApiCall. The members used here are declared in
 * other parts of the class:
 *
 *   private fun getPelnetixApi(): PelnetixApiUtil
 *   private suspend fun <TResponse> executeApiCall(description: String, method: suspend () -> ApiResponse<TResponse>): ApiResponse<TResponse>
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * caObjectIds goes into the request exactly as given. Empty or duplicate ids are not filtered
     * or short-circuited here, and the same holds for every id-list fetch below.
     */
    override suspend fun fetchCaseInspectionRequest(caObjectIds: List<Long>): ApiResponse<List<CaInspectionRequestItemBase>> {
        return executeApiCall("Fetch case inspection requests") {
            // getPelnetixApi() is called inside the lambda, so the API object is looked up each
            // time executeApiCall invokes the method, not when this function is entered.
            getPelnetixApi().caseInspectionRequest.byCaObjectIds(
                CaseInspectionRequestByCaObjectIdsApiRequest(caObjectIds)
            )
        }
    }

    /**
     * Statuses and types take no ids, so each call requests the whole list.
     */
    override suspend fun fetchCaseStatus(): ApiResponse<List<CaseStatusItem>> {
        return executeApiCall("Fetch case statuses") {
            getPelnetixApi().caseStatus.getList()
        }
    }

    override suspend fun fetchCaseTaskComments(caTaskIds: List<Long>): ApiResponse<List<CaTaskCommentsItemBase>> {
        return executeApiCall("Fetch case comments") {
            getPelnetixApi().caseTaskComments.byCaTaskIds(
                CaseTaskCommentsByCaTaskIdsApiRequest(caTaskIds)
            )
        }
    }

    /**
     * Tasks, comments and results all take caTaskIds, so one list of task ids can drive all three
     * fetches.
     */
    override suspend fun fetchCaseTasks(caTaskIds: List<Long>): ApiResponse<List<CaTaskItem>> {
        return executeApiCall("Fetch case tasks") {
            getPelnetixApi().caseTask.byIds(CaseTaskByIdsApiRequest(caTaskIds))
        }
    }

    override suspend fun fetchCaseTaskResults(caTaskIds: List<Long>): ApiResponse<List<CaTaskResultsItem>> {
        return executeApiCall("Fetch case task results") {
            getPelnetixApi().caseTaskResults.byCaTaskIds(
                CaseTaskResultsByCaTaskIdsApiRequest(caTaskIds)
            )
        }
    }

    override suspend fun fetchCaseType(): ApiResponse<List<CaseTypeItemBase>> {
        return executeApiCall("Fetch case type") {
            getPelnetixApi().caseType.getList()
        }
    }

    override suspend fun fetchCaseUserQueryResponse(queryId: Int): ApiResponse<QueryResult<CaseUserQueryResult>> {
        return executeApiCall("Fetch case user query response") {
            // Only these three fields are requested, each flagged true. They are the same id kinds
            // that fetchCaseInspectionRequest, the three task fetches and fetchCaseViolations take
            // as input. Any field added here widens every user query response.
            val responseFields = hashMapOf(
                "CaObjectId" to true,
                "CaTaskId" to true,
                "CaViolationId" to true
            )

            getPelnetixApi().query.queryRunById(
                CaseUserQueryByIdApiRequest(queryId, responseFields)
            )
        }
    }

    override suspend fun fetchCaseViolations(caViolationIds: List<Long>): ApiResponse<List<CaViolationsItem>> {
        return executeApiCall("Fetch case violations") {
            getPelnetixApi().caseViolations.byIds(
                CaseViolationsByIdsApiRequest(caViolationIds)
            )
        }
    }
}
