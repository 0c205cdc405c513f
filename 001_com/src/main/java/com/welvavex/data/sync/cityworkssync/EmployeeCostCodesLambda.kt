package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.laborcost.CostCodesApiRequest

private class EmployeeCostCodesLambda(
    private val commonConfigSync: CommonConfigSync,
    private val regular: CostCode,
) {
    /**
     * Returns the sid paired with its codes. The list always holds at least the regular code. A
     * missing sequence id becomes 1, and 3 becomes 4.
     */
    suspend operator fun invoke(sid: Int): Pair<Int, List<CostCode>> {
        // Fetched codes get their sequence ids shifted by one; the regular code goes first.
        val costCodes = commonConfigSync.pelnetixService.fetchCostCodes(
            CostCodesApiRequest(employeeSids = listOf(sid)),
        ).map { it.copy(sequenceId = (it.sequenceId ?: 0) + 1) }
        return sid to (listOf(regular) + costCodes)
    }
}
