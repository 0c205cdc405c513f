/*
 * Wraps single calls to pelnetixApi endpoints: reading case default items, sub types, users and
 * violation types, and updating case violations and case objects. Each method hands a short text
 * label and a lambda that makes one API call to executeApiCall, then returns that call's
 * ApiResponse as its own result. The class keeps no state of its own, so the methods can be called
 * in any order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.JobCode
import com.welvavex.kmp.pelnetix.api.models.laborcost.CostCodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.JobCodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseData
import com.welvavex.kmp.pelnetix.api.models.pll.SubTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.UserItem
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseGetDefaultItemsListApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsUpdateApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/*
 * Pelnetix fetch and update calls: default items, sub types, users, violation types,
 * case and violation updates, and the cost code and job code lookups.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchDefaultItemList(busCaseIds: List<Long>): ApiResponse<List<CaseData>> =
        executeApiCall("Fetch default item") {
            // All ids go into one CaseGetDefaultItemsListApiRequest, so a single call covers the
            // whole list rather than one call per case.
            pelnetixApi.case.getDefaultItemsList(CaseGetDefaultItemsListApiRequest(busCaseIds))
        }

    /**
     * Unlike fetchDefaultItemList, the list type here is nullable, so callers must handle a
     * response that carries no list.
     */
    override suspend fun fetchSubType(): ApiResponse<List<SubTypeItemBase>?> =
        executeApiCall("Fetch sub type") {
            pelnetixApi.subType.getList()
        }

    override suspend fun fetchUserItem(): ApiResponse<List<UserItem>?> =
        executeApiCall("Fetch user item") {
            pelnetixApi.caseUser.getUsers()
        }

    override suspend fun fetchViolationTypes(): ApiResponse<List<CaViolationsItem>?> =
        executeApiCall("Fetch violations types") {
            pelnetixApi.violationsApi.all()
        }

    /**
     * Passes the caller's request on as given and yields the updated violation item.
     */
    override suspend fun updateCaseViolation(updateRequest: CaseViolationsUpdateApiRequest): ApiResponse<CaViolationsItem> =
        executeApiCall("Update case violation") {
            pelnetixApi.caseViolations.update(updateRequest)
        }

    /**
     * As with updateCaseViolation, the request is passed on as given, and the result is the
     * updated case object.
     */
    override suspend fun updateCase(request: CaseObjectUpdateApiRequest): ApiResponse<CaObjectItemBase> =
        executeApiCall("Update case") {
            pelnetixApi.caseObject.update(request)
        }
}
