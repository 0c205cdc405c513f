/*
 * Bundles the cost and job settings that cost persistence and employee cost-code relationship
 * building take as one value.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.JobCode

data class CostJobData(
    val isDynamicCostEnabled: Boolean,
    val laborRates: List<String>,
    val costCodeMap: Map<String, String>,
    val jobCodesList: List<JobCode>,
    val jobCodeMap: Map<String, String>,
    val employeeCostCodesMap: Map<Int, List<CostCode>> = emptyMap()
)
