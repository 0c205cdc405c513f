// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// cost models and add requests.

package com.welvavex.kmp.pelnetix.api.models.costs.inspection

import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import kotlinx.serialization.Serializable

@Serializable
data class CostCode(
    val description: String? = null,
    val code: String? = null,
    val sequenceId: Int? = null,
)

@Serializable
data class InspectionEquipmentCost(
    var equipmentCostId: Int? = null,
    var inspectionId: Int? = null,
    var equipmentSid: Int? = null,
    var operatorId: Int? = null,
    var hoursRequired: Double? = null,
    var unitsRequired: Double? = null,
    var acctNum: String? = null,
    var startDate: String? = null,
    var finishDate: String? = null,
    var entityUid: String? = null,
    var entityType: String? = null,
)

@Serializable
data class InspectionLaborCost(
    var laborCostId: Int? = null,
    var inspectionId: Int? = null,
    var laborSid: Int? = null,
    var laborName: String? = null,
    var hours: Double? = null,
    var acctNum: String? = null,
    var startDate: String? = null,
    var finishDate: String? = null,
    var description: String? = null,
    var occupationCode: String? = null,
    var laborCostDetails: List<LaborCostDetail>? = null,
    var entityUid: String? = null,
    var entityType: String? = null,
    var regularCost: Double? = null,
    var benefitCost: Double? = null,
    var holidayCost: Double? = null,
    var overheadCost: Double? = null,
    var overtimeCost: Double? = null,
    var shiftDiffCost: Double? = null,
    var standbyCost: Double? = null,
    var otherCost: Double? = null,
)

@Serializable
data class JobCode(
    var code: String? = null,
    var description: String? = null,
    var effectiveStart: String? = null,
    var effectiveEnd: String? = null,
)

@Serializable
data class LaborCostDetail(
    var costCode: String? = null,
)

@Serializable
data class RequestLaborCost(
    var laborCostId: Int? = null,
    var requestId: Int? = null,
    var laborSid: Int? = null,
    var laborName: String? = null,
    var hours: Double? = null,
    var acctNum: String? = null,
    var startTime: String? = null,
    var finishTime: String? = null,
    var description: String? = null,
    var occupationCode: String? = null,
    var laborCostDetails: List<LaborCostDetail>? = null,
    var regularCost: Double? = null,
    var benefitCost: Double? = null,
    var holidayCost: Double? = null,
    var overheadCost: Double? = null,
    var overtimeCost: Double? = null,
    var shiftDiffCost: Double? = null,
    var standbyCost: Double? = null,
    var otherCost: Double? = null,
)

@Serializable
data class WorkOrderEquipmentCost(
    var equipmentCostId: Int? = null,
    var workOrderId: String? = null,
    var equipmentSid: Int? = null,
    var operatorId: Int? = null,
    var woTaskId: Int? = null,
    var hoursRequired: Double? = null,
    var unitsRequired: Double? = null,
    var acctNum: String? = null,
    var startDate: String? = null,
    var finishDate: String? = null,
    var entityUid: String? = null,
    var entityType: String? = null,
)

@Serializable
data class WorkOrderLaborCost(
    var laborCostId: Int? = null,
    var workOrderId: String? = null,
    var woTaskId: Int? = null,
    var laborSid: Int? = null,
    var laborName: String? = null,
    var hours: Double? = null,
    var acctNum: String? = null,
    var startDate: String? = null,
    var finishDate: String? = null,
    var description: String? = null,
    var occupationCode: String? = null,
    var laborCostDetails: List<LaborCostDetail>? = null,
    var entityUid: String? = null,
    var entityType: String? = null,
    var regularCost: Double? = null,
    var benefitCost: Double? = null,
    var holidayCost: Double? = null,
    var overheadCost: Double? = null,
    var overtimeCost: Double? = null,
    var shiftDiffCost: Double? = null,
    var standbyCost: Double? = null,
    var otherCost: Double? = null,
)

@Serializable
data class WorkOrderMaterialCost(
    var materialCostId: Int? = null,
    var workOrderId: String? = null,
    var woTaskId: Int? = null,
    var materialSid: Int? = null,
    var acctNum: String? = null,
    var transDate: String? = null,
    var unitsRequired: Double? = null,
    var description: String? = null,
    var source: String? = null,
    var entityUid: String? = null,
    var entityType: String? = null,
)

/** The fields every labor cost add request carries. */
@Serializable
abstract class LaborCostBase {
    var employeeSids: List<Int>? = null
    var hours: Double? = null
    var acctNum: String? = null
    var startDate: String? = null
    var finishDate: String? = null
    var description: String? = null
    var entityUid: String? = null
    var entityType: String? = null
    var employeeJobCode: String? = null
    var employeeCostCodes: List<String>? = null
    var employeeRegular: Boolean? = null
    var employeeBenefit: Boolean? = null
    var employeeHoliday: Boolean? = null
    var employeeOverhead: Boolean? = null
    var employeeOvertime: Boolean? = null
    var employeeShiftDiff: Boolean? = null
    var employeeStandby: Boolean? = null
    var employeeOther: Boolean? = null
}
@Serializable
class AddWorkOrderLaborCost(val workOrderId: String? = null, val assetId: Long? = null) : LaborCostBase() {
    var taskIds: List<Int>? = null
    var entities: List<WorkOrderEntity>? = null
}
@Serializable
class AddInspectionLaborCost(val inspectionRequestId: Int? = null) : LaborCostBase()
@Serializable
class AddRequestLaborCost(val srrId: Int? = null) : LaborCostBase()
/** The fields every equipment cost add request carries. */
@Serializable
abstract class EquipmentCostBase {
    var equipmentSids: List<Int>? = null
    var hours: Double? = null
    var units: Double? = null
    var acctNum: String? = null
    var startDate: String? = null
    var finishDate: String? = null
    var operatorId: Int? = null
    var entityUid: String? = null
    var entityType: String? = null
}
@Serializable
class AddWorkOrderEquipmentCost(val workOrderId: String? = null, val assetId: Long? = null) : EquipmentCostBase() {
    var taskIds: List<Int>? = null
    var entities: List<WorkOrderEntity>? = null
}
@Serializable
class AddInspectionEquipmentCost(val inspectionRequestId: Int? = null) : EquipmentCostBase()
@Serializable
class AddWorkOrderMaterialCost(
    val acctNum: String? = null,
    val materialSids: List<Int>? = null,
    val transDate: String? = null,
    val quantity: Double? = null,
    val workOrderId: String? = null,
    val assetId: Long? = null,
    val source: String? = null,
) {
    var taskIds: List<Int>? = null
    var entities: List<WorkOrderEntity>? = null
}
