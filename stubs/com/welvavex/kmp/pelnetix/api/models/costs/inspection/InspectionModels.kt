// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// cost models and add requests.

package com.welvavex.kmp.pelnetix.api.models.costs.inspection

import kotlinx.serialization.Serializable

@Serializable
data class AddInspectionEquipmentCost(
    val inspectionRequestId: Int? = null,
)

@Serializable
data class AddInspectionLaborCost(
    val inspectionRequestId: Int? = null,
)

@Serializable
data class AddRequestLaborCost(
    val srrId: Int? = null,
)

@Serializable
data class AddWorkOrderEquipmentCost(
    val workOrderId: String? = null,
    val assetId: Long? = null,
)

@Serializable
data class AddWorkOrderLaborCost(
    val workOrderId: String? = null,
    val assetId: Long? = null,
)

@Serializable
data class AddWorkOrderMaterialCost(
    val acctNum: String? = null,
    val materialSids: List<Int>? = null,
    val transDate: String? = null,
    val quantity: Double? = null,
    val workOrderId: String? = null,
    val assetId: Long? = null,
    val source: String? = null,
)

@Serializable
data class CostCode(
    val description: String? = null,
    val code: String? = null,
    val sequenceId: Int? = null,
)

@Serializable
class EquipmentCostBase

@Serializable
class InspectionEquipmentCost

@Serializable
class InspectionLaborCost

@Serializable
class JobCode

@Serializable
class LaborCostBase

@Serializable
class RequestLaborCost

@Serializable
class WorkOrderEquipmentCost

@Serializable
class WorkOrderLaborCost

@Serializable
class WorkOrderMaterialCost
