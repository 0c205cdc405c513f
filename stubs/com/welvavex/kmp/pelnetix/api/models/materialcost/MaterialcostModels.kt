// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// material cost requests.

package com.welvavex.kmp.pelnetix.api.models.materialcost

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWorkOrderCostsApiRequest(
    val materialCostIds: List<Int>? = null,
)

@Serializable
data class WorkOrderCostsByWorkOrderApiRequest(
    val workOrderIds: List<String>? = null,
)
