package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.util.asyncMapAwait
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import unnamed.PLATFORM_NAME
import unnamed.PlatformName

class CommonConfigSync(private val pelnetixService: PelnetixServiceInterface) : DbClient,
    CommonConfigSyncInterface {

    // Gathers cost codes for the crew employees and the job codes, then builds the cost and job data.
    private suspend fun fetchCostAndJobData(crewEmployees: Map<Int, List<EmployeeBase>>): CostJobData = coroutineScope {
        // CRITICAL: Check if dynamic cost codes are enabled before making API calls
        val isDynamicEnabled = getUserPreferences().getBooleanPref(
            "pk_dynamic_cost_code_enabled", false
        )

        if (!isDynamicEnabled) {
            // Skip all dynamic cost code API calls
            val laborRatesFromDb = getLaborRatesList()
            // The disabled path makes no service calls and returns stored labor rates with empty
            // maps.
            return@coroutineScope CostJobData(
                isDynamicCostCodeEnabled = false,
                costCodes = laborRatesFromDb,
                costCodeIds = emptyMap(),
                jobCodes = emptyList(),
                jobcodeIds = emptyMap(),
                employeeCostCodesMap = emptyMap()
            )
        }

        // Only proceed with API calls if preference is enabled
        val employeeSids = crewEmployees.values.flatMap { employeesList ->
            employeesList.mapNotNull { it.employeeSid }
        }.distinct()

        // Job codes load concurrently with the cost code requests and are awaited only after them.
        val jobCodesDeferred = async { loadJobCodes() }

        val regularRate = CostCode(
            description = text(SharedRes.strings.labor_rate_regular),
            code = text(SharedRes.strings.labor_rate_regular),
            sequenceId = 1
        )
        // On iOS the cost codes are fetched in batches of 50 employees, elsewhere one request per employee.
        val employeeCostCodesMap: Map<Int, List<CostCode>> = if (PLATFORM_NAME == PlatformName.IOS) {
            val result = mutableListOf<Pair<Int, List<CostCode>>>()
            for (batch in employeeSids.chunked(50)) {
                // Batches run one after another; 120 sids make three requests of 50, 50 and 20.
                // Only sids present in the returned map get an entry.
                val batchMap = pelnetixService.fetchCostCodesForEmployeeBatchWithTemporaryClient(batch)
                batchMap.forEach { (sid, costCodes) ->
                    val combined = buildList {
                        add(regularRate)
                        // Shifts every fetched sequenceId up by one so the regular rate alone
                        // keeps 1; fetched ids 1 and 2 become 2 and 3, while a null id becomes 1,
                        // the same as the regular rate.
                        addAll(costCodes.map { it.copy(sequenceId = (it.sequenceId ?: 0) + 1) })
                    }
                    result.add(sid to combined)
                }
            }
            result.toMap()
        } else {
            employeeSids.asyncMapAwait { employeeSid ->
                val costCodes = pelnetixService.getCostCodes(employeeSid)
                val combined = buildList {
                    add(regularRate)
                    // Same shift as the batched path: fetched ids 1 and 2 become 2 and 3, and a
                    // null id becomes 1.
                    addAll(costCodes.map { it.copy(sequenceId = (it.sequenceId ?: 0) + 1) })
                }
                employeeSid to combined
            }.toMap()
        }

        val costCodesList = employeeCostCodesMap.values.flatten().distinctBy { it.code to it.description }
        val jobCodesList = jobCodesDeferred.await()

        val costCodes = listOf(text(SharedRes.strings.labor_rate_regular)) + costCodesList.mapNotNull { it.description }
        // Entries missing a description or code are dropped, and a repeated description keeps the
        // code of its last occurrence.
        val costCodeIds = costCodesList.filter { it.description != null && it.code != null }
            .associate { it.description!! to it.code!! }

        val jobCodeIds =
            jobCodesList.filter { it.description != null && it.code != null }
                .associate { it.description!! to it.code!! }

        CostJobData(
            isDynamicCostCodeEnabled = true,
            costCodes = costCodes,
            costCodeIds = costCodeIds,
            jobCodes = jobCodesList,
            jobcodeIds = jobCodeIds,
            employeeCostCodesMap = employeeCostCodesMap
        )
    }
}
