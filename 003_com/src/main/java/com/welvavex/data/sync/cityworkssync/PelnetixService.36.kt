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
            pelnetixApi.case.getDefaultItemsList(CaseGetDefaultItemsListApiRequest(busCaseIds))
        }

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

    override suspend fun updateCaseViolation(updateRequest: CaseViolationsUpdateApiRequest): ApiResponse<CaViolationsItem> =
        executeApiCall("Update case violation") {
            pelnetixApi.caseViolations.update(updateRequest)
        }

    override suspend fun fetchCostCodes(request: CostCodesApiRequest): List<CostCode> {
        try {
            val result = pelnetixApi.laborCost.costCodes(request)
            // A non-zero status means failure. The ApiError thrown here is also caught below, so
            // it is logged twice before reaching the caller.
            if (result.status != 0) {
                errorLog("Cost Codes Request has failed for request $request. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // A zero status with a null value is not an error. It is only warned about, and the
            // caller gets an empty list.
            if (result.value == null) {
                warn("Cost Codes Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            // The catch only logs. Every exception, ApiError included, is rethrown unchanged.
            errorLog("Exception fetching Cost Codes services from pelnetix", e)
            throw e
        }
    }

    /**
     * Each employee gets its own request with a one-element sid list. Status is not checked here,
     * so a failed or null-valued response maps to an empty list instead of throwing. A duplicate
     * sid is requested again but leaves only one map entry.
     */
    override suspend fun fetchCostCodesForEmployeeBatchWithTemporaryClient(employeeSids: List<Int>): Map<Int, List<CostCode>> {
        // Throws ClassCastException when pelnetixApi is not a PelnetixApiUtil.
        val util = pelnetixApi as PelnetixApiUtil
        // Fetches the cost codes of each employee on a temporary labor cost client
        return util.withTemporaryLaborCostApi { laborCostApi ->
            employeeSids.associateWith { employeeSid ->
                laborCostApi.costCodes(CostCodesApiRequest(employeeSids = listOf(employeeSid))).value ?: emptyList()
            }
        }
    }

    override suspend fun fetchJobCodes(): List<JobCode> {
        try {
            val result = pelnetixApi.laborCost.jobCodes(JobCodesApiRequest(true))
            // Same rules as fetchCostCodes: a non-zero status throws ApiError, and a null value
            // yields an empty list.
            if (result.status != 0) {
                errorLog("Job Codes Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Job Codes Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Job Codes services from pelnetix", e)
            throw e
        }
    }

    override suspend fun updateCase(request: CaseObjectUpdateApiRequest): ApiResponse<CaObjectItemBase> =
        executeApiCall("Update case") {
            pelnetixApi.caseObject.update(request)
        }
}
