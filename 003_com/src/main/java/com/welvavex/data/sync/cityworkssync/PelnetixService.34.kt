/*
 * Fetches case data from the Pelnetix API, both for the current user and for given id lists, and
 * returns each result as an ApiResponse. Every method builds one request inside a lambda and
 * passes that lambda to executeApiCall along with a short label. The client comes from
 * getPelnetixApi() inside each lambda and is not held in a field. Three methods run text queries
 * scoped to CurrentUserId() and ask for the same three id fields. The others look records up by id
 * lists or load all case map logic, and no state is kept between calls.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.BusCaseMapLogicAll
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrCommentsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrStatusItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.FilterCondition
import com.welvavex.kmp.pelnetix.api.models.pll.FilterOperator
import com.welvavex.kmp.pelnetix.api.models.pll.GetAllCaseMapLogic
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsGetCaCorrCommentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrstatus.CaseCorrStatusByCaCorrectionsIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.CaseTaskQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseViolationQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult

class PelnetixService : PelnetixServiceInterface, DbClient {
    /**
     * Sends the whole id list in a single request, passed as given, with no deduplication or
     * empty-list check here.
     */
    override suspend fun fetchCaseCorrectionStatuses(caCorrectionsIds: List<Long>): ApiResponse<List<CaCorrStatusItemBase>> =
        executeApiCall("Fetch Case CorrStatus") {
            getPelnetixApi().caseCorrStatus.byCaCorrectionsIds(
                CaseCorrStatusByCaCorrectionsIdsApiRequest(
                    caCorrectionsIds
                )
            )
        }

    override suspend fun fetchCaseDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> =
        executeApiCall("Fetch my cases") {
            // Limits the returned columns to the three ids. The same map is rebuilt in each of the
            // three query methods, so a change to the fields must be made in all three.
            val responseFields = hashMapOf(
                "CaObjectId" to true,
                "CaTaskId" to true,
                "CaViolationId" to true
            )
            // Selects cases assigned to the current user that are still open, so a case with
            // status COMPLETED, CLOSED or CANCELLED is left out. Unlike the task and violation
            // queries, no descending order or maxResults is set here.
            getPelnetixApi().query.query(
                CaseQueryApiRequest(
                    query = "CaseObject(AssignedToUserId = CurrentUserId() AND CaseStatus NOT IN ('COMPLETED','CLOSED','CANCELLED'))",
                    orderBy = "CaObjectId",
                    responseFields = responseFields
                )
            )
        }

    override suspend fun fetchBusCaseMapLogicAll(): ApiResponse<List<BusCaseMapLogicAll>> =
        executeApiCall("Fetch bus case map logics") {
            // Loads every bus case map logic entry with no filter or paging arguments.
            getPelnetixApi().busCaseMapLogic.all()
        }

    override suspend fun fetchGetAllCaseMapLogic(): ApiResponse<List<GetAllCaseMapLogic>> =
        executeApiCall("Fetch get All Case Map Logics") {
            // Uses the same busCaseMapLogic group as fetchBusCaseMapLogicAll but a different call,
            // which yields GetAllCaseMapLogic items.
            getPelnetixApi().busCaseMapLogic.getAllCaseMapLogic()
        }

    override suspend fun fetchCaseTaskDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> =
        executeApiCall("Fetch my case tasks") {
            val responseFields = hashMapOf(
                "CaObjectId" to true,
                "CaTaskId" to true,
                "CaViolationId" to true
            )
            // Returns at most 25 available tasks for which the current user is responsible,
            // highest CaTaskId first. With 30 matching tasks, the 5 lowest ids are not returned.
            getPelnetixApi().query.query(
                CaseTaskQueryApiRequest(
                    query = "CaseTask(ResponsibleUserId = CurrentUserId() AND IsTaskAvailable = True)",
                    orderBy = "CaTaskId",
                    descending = true,
                    maxResults = 25,
                    responseFields = responseFields
                )
            )
        }

    override suspend fun fetchCaseViolationDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> =
        executeApiCall("Fetch my case violations") {
            val responseFields = hashMapOf(
                "CaObjectId" to true,
                "CaTaskId" to true,
                "CaViolationId" to true
            )
            // Counts a violation as open when CompletedByUserId is 0 or NULL, so both forms of
            // "not completed" match. Results are capped at 25, highest CaViolationId first.
            getPelnetixApi().query.query(
                CaseViolationQueryApiRequest(
                    query = "CaseViolations(IssuedByUserId = CurrentUserId() AND (CompletedByUserId = 0 OR CompletedByUserId = NULL))",
                    orderBy = "CaViolationId",
                    descending = true,
                    maxResults = 25,
                    responseFields = responseFields
                )
            )
        }

    override suspend fun fetchCaseObjects(caObjectIds: List<Long>): ApiResponse<List<CaObjectItemBase>> =
        executeApiCall("Fetch cases") {
            // As with fetchCaseCorrectionStatuses, all ids go in one request, here yielding
            // CaObjectItemBase records.
            getPelnetixApi().caseObject.byIds(
                CaseObjectByIdsApiRequest(
                    caObjectIds
                )
            )
        }

}
