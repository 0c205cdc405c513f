package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrStatusItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrstatus.CaseCorrStatusByCaCorrectionsIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseObjectCommentsByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.CaseTaskQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseViolationQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult

/**
 * Each fetch wraps one Pelnetix API call in executeApiCall, and its description string labels
 * that call. The id lists are passed to the request unchanged.
 */
class PelnetixService : PelnetixServiceInterface,
    DbClient {

    /**
     * Attachments, addresses and comments are all looked up by case object ids.
     */
    override suspend fun fetchCaseAttachments(caObjectIds: List<Long>): ApiResponse<List<ViewDataUploadFilesResult>> {
        return executeApiCall(
            description = "Fetch case attachments"
        ) {
            getPelnetixApi().caseRelDocs.byCaObjectIds(
                caseRelDocsByCaObjectIdsApiRequest = CaseRelDocsByCaObjectIdsApiRequest(
                    caObjectIds = caObjectIds
                )
            )
        }
    }

    override suspend fun fetchCaseAddress(caObjectIds: List<Long>): ApiResponse<List<CaAddressItemBase>> {
        return executeApiCall(
            description = "Fetch case address"
        ) {
            getPelnetixApi().caseAddress.byCaObjectIds(
                byCaObjectIdsApiRequest = CaseAddressByCaObjectIdsApiRequest(
                    caObjectIds = caObjectIds
                )
            )
        }
    }

    override suspend fun fetchCaseComments(caObjectIds: List<Long>): ApiResponse<List<CaseCommentRecord>> {
        return executeApiCall(
            description = "Fetch case comments"
        ) {
            getPelnetixApi().caseObjectComments.byCaObjectIds(
                byCaObjectIdsApiRequest = CaseObjectCommentsByCaObjectIdsApiRequest(
                    caObjectIds = caObjectIds
                )
            )
        }
    }
    /**
     * Corrections are looked up by task ids, not case object ids. Their statuses are then looked
     * up by correction ids in fetchCaseCorrStatus.
     */
    override suspend fun fetchCaseCorrections(caTaskIds: List<Long>): ApiResponse<List<CaCorrectionsItemBase>> {
        return executeApiCall(
            description = "Fetch Case Corrections"
        ) {
            getPelnetixApi().caseCorrections.byCaTaskIds(
                byCaTaskIdsApiRequest = CaseCorrectionsByCaTaskIdsApiRequest(
                    caTaskIds = caTaskIds
                )
            )
        }
    }

    override suspend fun fetchCaseCorrStatus(caCorrectionsIds: List<Long>): ApiResponse<List<CaCorrStatusItemBase>> {
        return executeApiCall(
            description = "Fetch Case CorrStatus"
        ) {
            getPelnetixApi().caseCorrStatus.byCaCorrectionsIds(
                byCaCorrectionsIdsApiRequest = CaseCorrStatusByCaCorrectionsIdsApiRequest(
                    caCorrectionsIds = caCorrectionsIds
                )
            )
        }
    }

    override suspend fun fetchCaseDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> {
        return executeApiCall(
            description = "Fetch my cases"
        ) {
            // Only these three id fields are requested. All three default queries use the same
            // set, so each result has the CaseQueryResult shape.
            val responseFields: HashMap<String, Boolean> = hashMapOf<String, Boolean>()

            with(responseFields) {
                put("CaObjectId", true)
                put("CaTaskId", true)
                put("CaViolationId", true)
            }

            // Selects cases assigned to the current user whose status is ACTIVE or OPEN. Unlike
            // the task and violation queries, this one passes no count or orderDesc, so the
            // request's own defaults apply.
            getPelnetixApi().query.query(
                queryApiRequest = CaseQueryApiRequest(
                    filter = "CaseObject(AssignedToUserId = CurrentUserId() AND CaseStatus IN ('ACTIVE','OPEN'))",
                    sort = "CaObjectId",
                    responseFields = responseFields
                )
            )
        }
    }

    override suspend fun fetchCaseTaskDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> {
        return executeApiCall(
            description = "Fetch my case tasks"
        ) {
            val responseFields: HashMap<String, Boolean> = hashMapOf<String, Boolean>()

            with(responseFields) {
                put("CaObjectId", true)
                put("CaTaskId", true)
                put("CaViolationId", true)
            }

            // Selects available tasks where the current user is responsible, highest CaTaskId
            // first, at most 25 per call.
            getPelnetixApi().query.query(
                queryApiRequest = CaseTaskQueryApiRequest(
                    filter = "CaseTask(ResponsibleUserId = CurrentUserId() AND IsTaskAvailable = True)",
                    sort = "CaTaskId",
                    orderDesc = true,
                    count = 25,
                    responseFields = responseFields
                )
            )
        }
    }

    override suspend fun fetchCaseViolationDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> {
        return executeApiCall(
            description = "Fetch my case violations"
        ) {
            val responseFields: HashMap<String, Boolean> = hashMapOf<String, Boolean>()

            with(responseFields) {
                put("CaObjectId", true)
                put("CaTaskId", true)
                put("CaViolationId", true)
            }

            // A violation counts as not completed when CompletedByUserId is either 0 or NULL.
            // Dropping either test would leave out violations stored with that value. Returns at
            // most 25, highest CaViolationId first.
            getPelnetixApi().query.query(
                queryApiRequest = CaseViolationQueryApiRequest(
                    filter = "CaseViolations(IssuedByUserId = CurrentUserId() AND (CompletedByUserId = 0 OR CompletedByUserId = NULL))",
                    sort = "CaViolationId",
                    orderDesc = true,
                    count = 25,
                    responseFields = responseFields
                )
            )
        }
    }
}
