// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// labor cost requests.

package com.welvavex.kmp.pelnetix.api.models.laborcost

import kotlinx.serialization.Serializable

@Serializable
data class CostCodesApiRequest(
    val employeeSids: List<Int>? = null,
)

@Serializable
data class DeleteInspectionCostsApiRequest(
    val laborCostsIds: List<Int>? = null,
)

@Serializable
data class DeleteRequestCostsApiRequest(
    val requestIds: List<Int>? = null,
)

@Serializable
data class DeleteWorkOrderCostsApiRequest(
    val LaborCostIds: List<Int>? = null,
)

@Serializable
data class InspectionCostsByInspectionApiRequest(
    val inspectionIds: List<Int>? = null,
)

@Serializable
data class JobCodesApiRequest(
    val activeOnly: Boolean? = null,
)

@Serializable
data class RequestCostsByRequestsApiRequest(
    val requestIds: List<Int>? = null,
)

@Serializable
data class WorkOrderCostsByWorkOrderApiRequest(
    val workOrderIds: List<String>? = null,
)
