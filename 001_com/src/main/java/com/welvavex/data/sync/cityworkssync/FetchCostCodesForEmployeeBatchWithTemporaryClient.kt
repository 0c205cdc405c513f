/*
 * Requests cost codes one employee at a time through the given LaborCostApi and returns a map from
 * each employee sid to that employee's codes.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.laborcost.CostCodesApiRequest
import com.welvavex.kmp.pelnetix.api.services.ams.LaborCostApi
import com.welvavex.kmp.util.asyncMapAwait
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Fetches the Cost Codes of each employee in the batch, keyed by employee sid.
 */
suspend fun PelnetixService.fetchCostCodesForEmployeeBatchWithTemporaryClient(
    laborCostApi: LaborCostApi,
    employeeSids: List<Int>
): Map<Int, List<CostCode>> {
    // Each sid gets its own request whose list holds only that sid.
    val deferredResults = employeeSids.asyncMapAwait { sid: Int ->
        val costsRequest = CostCodesApiRequest(employeeSids = listOf(sid))
        val costsResponse = laborCostApi.costCodes(costsRequest)

        // Any nonzero status counts as failure and throws ApiError instead of yielding a pair.
        if (costsResponse.status != 0) {
            errorLog("Cost Codes Request has failed for employee $sid. Error Code = ${costsResponse.errorMessages}")
            throw ApiError(costsResponse.status, getErrorOrWarningMessages(costsResponse))
        }

        // A null value is only logged, and the sid still maps to an empty list.
        if (costsResponse.value == null) {
            warn("Cost Codes Request returned null value for employee $sid. Warning: ${costsResponse.warningMessages}")
        }

        sid to (costsResponse.value ?: emptyList())
    }

    // If a sid appears twice, associate keeps the later pair.
    return deferredResults.associate { it }
}
