package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskResultsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseStatusItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.caseinspectionrequest.CaseInspectionRequestByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseTaskCommentsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskresults.CaseTaskResultsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryByIdApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult

/**
 * Each fetch passes executeApiCall a text label and one API call, and returns its result
 * unchanged. Requests are built straight from the caller's id lists.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchCaseObjects(caObjectIds: List<Long>): ApiResponse<List<CaObjectItemBase>> =
        executeApiCall("Fetch cases") {
            pelnetixApi.caseObject.byIds(CaseObjectByIdsApiRequest(caObjectIds))
        }

    /**
     * This is looked up by parent case object ids, not by inspection request ids.
     */
    override suspend fun fetchCaseInspectionRequest(caObjectIds: List<Long>): ApiResponse<List<CaInspectionRequestItemBase>> =
        executeApiCall("Fetch case inspection requests") {
            pelnetixApi.caseInspectionRequest.byCaObjectIds(CaseInspectionRequestByCaObjectIdsApiRequest(caObjectIds))
        }

    /**
     * This takes no ids and asks for the whole status list.
     */
    override suspend fun fetchCaseStatus(): ApiResponse<List<CaseStatusItem>> =
        executeApiCall("Fetch case statuses") {
            pelnetixApi.caseStatus.getList()
        }

    /**
     * This is keyed by task ids, so comments for several tasks arrive in one flat list.
     */
    override suspend fun fetchCaseTaskComments(caTaskIds: List<Long>): ApiResponse<List<CaTaskCommentsItemBase>> =
        executeApiCall("Fetch case comments") {
            pelnetixApi.caseTaskComments.byCaTaskIds(CaseTaskCommentsByCaTaskIdsApiRequest(caTaskIds))
        }

    override suspend fun fetchCaseTasks(caTaskIds: List<Long>): ApiResponse<List<CaTaskItem>> =
        executeApiCall("Fetch case tasks") {
            pelnetixApi.caseTask.byIds(CaseTaskByIdsApiRequest(caTaskIds))
        }

    override suspend fun fetchCaseTaskResults(caTaskIds: List<Long>): ApiResponse<List<CaTaskResultsItem>> =
        executeApiCall("Fetch case task results") {
            pelnetixApi.caseTaskResults.byCaTaskIds(CaseTaskResultsByCaTaskIdsApiRequest(caTaskIds))
        }

    override suspend fun fetchCaseType(): ApiResponse<List<CaseTypeItemBase>> =
        executeApiCall("Fetch case type") {
            pelnetixApi.caseType.getList()
        }

    /**
     * queryId is an Int, while the record ids used by the other fetches are Long.
     */
    override suspend fun fetchCaseUserQueryResponse(queryId: Int):
            ApiResponse<QueryResult<CaseUserQueryResult>> =
        executeApiCall("Fetch case user query response") {
            // Only these three id fields are requested. They match the id types that
            // fetchCaseObjects, fetchCaseTasks and fetchCaseViolations accept, so a result's ids
            // can be fed to those calls. The keys are sent exactly as written.
            val responseFields = HashMap<String, Boolean>()
            responseFields["CaObjectId"] = true
            responseFields["CaTaskId"] = true
            responseFields["CaViolationId"] = true

            pelnetixApi.query.queryRunById(
                CaseUserQueryByIdApiRequest(
                    queryId,
                    responseFields
                )
            )
        }

    override suspend fun fetchCaseViolations(caViolationIds: List<Long>): ApiResponse<List<CaViolationsItem>> =
        executeApiCall("Fetch case violations") {
            pelnetixApi.caseViolations.byIds(CaseViolationsByIdsApiRequest(caViolationIds))
        }

}
