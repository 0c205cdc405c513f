// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// work order create and update requests.

package com.welvavex.kmp.pelnetix.api.models.workorder.create

import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import kotlinx.serialization.Serializable

/** The fields every work order create or update request carries. */
@Serializable
abstract class PostWorkOrderBase {
    var status: String? = null
    var priority: String? = null
    var instructions: String? = null
    var submitToSid: Int? = null
    var supervisorSid: Int? = null
    var levelId: String? = null
    var facilityId: String? = null
    var address: String? = null
    var metadata: String? = null
    var projectedStartDate: String? = null
    var text1: String? = null
    var text2: String? = null
    var text3: String? = null
    var text4: String? = null
    var text5: String? = null
    var text6: String? = null
    var text7: String? = null
    var text8: String? = null
    var text9: String? = null
    var text10: String? = null
    var text11: String? = null
    var text12: String? = null
    var text13: String? = null
    var text14: String? = null
    var text15: String? = null
    var text16: String? = null
    var text17: String? = null
    var text18: String? = null
    var text19: String? = null
    var text20: String? = null
    var num1: Double? = null
    var num2: Double? = null
    var num3: Double? = null
    var num4: Double? = null
    var num5: Double? = null
    var date1: String? = null
    var date2: String? = null
    var date3: String? = null
    var date4: String? = null
    var date5: String? = null
    var entities: List<WorkOrderEntity>? = null
}
@Serializable
data class CreateWorkOrder(
    val entityType: String? = null,
    val templateId: String? = null,
    val x: Double? = null,
    val y: Double? = null,
    val initiatedByApp: String? = null,
) : PostWorkOrderBase()
@Serializable
data class CreateWOFromInspection(
    val entityType: String? = null,
    val inspectionSid: Int? = null,
    val templateId: String? = null,
) : PostWorkOrderBase()
@Serializable
data class CreateWOFromServiceRequest(
    val entityType: String? = null,
    val serviceRequestSid: Int? = null,
    val templateId: String? = null,
) : PostWorkOrderBase()
@Serializable
data class CreateWOFromWorkOrder(
    val entityType: String? = null,
    val parentWorkOrderId: String? = null,
    val parentWorkOrderSid: Long? = null,
    val templateId: String? = null,
) : PostWorkOrderBase()
@Serializable
data class WorkOrderCreateFromCaseApiRequest(
    val caseId: Long? = null,
    val entityType: String? = null,
    val templateId: String? = null,
) : PostWorkOrderBase()
@Serializable
data class UpdateWorkOrder(
    val workOrderId: String? = null,
    val workOrderSid: Long? = null,
    val actualFinishDate: String? = null,
    val actualStartDate: String? = null,
    val completedBySid: Int? = null,
    val contrBillable: Boolean? = null,
    val contractorSid: Int? = null,
    val primaryContractId: Int? = null,
    val projectSid: Int? = null,
    val projFinishDate: String? = null,
    val resolution: String? = null,
    val unitsAccomplished: Double? = null,
    val unitsAccompDesc: String? = null,
) : PostWorkOrderBase() {
    var customFieldValues: Map<Int, String?>? = null
    var customFieldDateValues: Map<Int, String?>? = null
}
