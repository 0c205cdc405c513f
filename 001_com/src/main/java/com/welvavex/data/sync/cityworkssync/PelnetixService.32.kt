package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseData
import com.welvavex.kmp.pelnetix.api.models.pll.SubTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.UserItem
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseGetDefaultItemsListApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectMoveApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskSetResultApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsUpdateApiRequest

// This file shows part of the PelnetixService class: its calls to the Pelnetix
// API for fetching reference lists and for updating cases, objects, tasks,
// violations and corrections. It uses these members declared elsewhere in the class:
//   val pelnetixApi: PelnetixApiUtil
//   private suspend fun <TResponse> executeApiCall(description: String, method: suspend () -> ApiResponse<TResponse>): ApiResponse<TResponse>
@StabilityInferred(parameters = 0)
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * busCaseIds are forwarded as given, so an empty or duplicate list reaches the API unchanged.
     */
    override suspend fun fetchDefaultItemList(busCaseIds: List<Long>): ApiResponse<List<CaseData>> =
        executeApiCall("Fetch default item") {
            pelnetixApi.case.getDefaultItemsList(
                CaseGetDefaultItemsListApiRequest(busCaseIds)
            )
        }
    /**
     * These fetches take no arguments, so the lists are not filtered by case here.
     */
    override suspend fun fetchSubType(): ApiResponse<List<SubTypeItemBase>> =
        executeApiCall("Fetch sub type") {
            pelnetixApi.subType.getList()
        }
    override suspend fun fetchUserItem(): ApiResponse<List<UserItem>> =
        executeApiCall("Fetch user item") {
            pelnetixApi.caseUser.getUsers()
        }
    override suspend fun fetchViolationTypes(): ApiResponse<List<CaViolationsItem>> =
        executeApiCall("Fetch violations types") {
            pelnetixApi.violationsApi.all()
        }
    override suspend fun updateCaseViolation(updateRequest: CaseViolationsUpdateApiRequest): ApiResponse<CaViolationsItem> =
        executeApiCall("Update case violation") {
            pelnetixApi.caseViolations.update(updateRequest)
        }
    /**
     * Case object updates return the server's CaObjectItemBase, not the request.
     */
    override suspend fun updateCase(request: CaseObjectUpdateApiRequest): ApiResponse<CaObjectItemBase> = executeApiCall("Update case") {
        pelnetixApi.caseObject.update(request)
    }
    /**
     * Moving a case goes through a separate move endpoint, not update, and the result is only the
     * GISPoint, not the refreshed case object.
     */
    override suspend fun updateCaseCoordinates(request: CaseObjectMoveApiRequest): ApiResponse<GISPoint> = executeApiCall("Update case coordinates") {
        pelnetixApi.caseObject.move(request)
    }
    override suspend fun updateCaseCorrection(caseCorrection: CaseCorrectionsUpdateApiRequest): ApiResponse<CaCorrectionsItemBase> = executeApiCall("Update case Task") {
        pelnetixApi.caseCorrections.update(caseCorrection)
    }
    override suspend fun updateCaseTask(caseTask: CaseTaskUpdateApiRequest): ApiResponse<CaTaskItem> =
        executeApiCall("Update case Task") {
            pelnetixApi.caseTask.update(caseTask)
        }
    /**
     * Setting a task result uses its own setResult endpoint, apart from updateCaseTask; both
     * return the task item.
     */
    override suspend fun updateCaseTaskResult(updateRequest: CaseTaskSetResultApiRequest): ApiResponse<CaTaskItem> =
        executeApiCall("Update case results") {
            pelnetixApi.caseTask.setResult(updateRequest)
        }
}
