// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// equipment cost requests.

package com.welvavex.kmp.pelnetix.api.models.equipmentcost

import kotlinx.serialization.Serializable

@Serializable
data class DeleteInspectionCostsApiRequest(
    val equipmentCostIds: List<Int>? = null,
)

@Serializable
data class DeleteRequestCostsApiRequest(
    val equipmentCostIds: List<Int>? = null,
)

@Serializable
data class DeleteWorkOrderCostsApiRequest(
    val EquipmentCostIds: List<Int>? = null,
)

@Serializable
data class InspectionCostsByInspectionApiRequest(
    val estimated: Boolean? = null,
    val inspectionIds: List<Int>? = null,
)

@Serializable
data class RequestCostsByRequestApiRequest(
    val returnFullObject: Boolean? = null,
    val requestIds: List<Int>? = null,
)

@Serializable
data class WorkOrderCostsByWorkOrderApiRequest(
    val workOrderIds: List<String>? = null,
)
