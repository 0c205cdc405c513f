// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// service request create and update requests.

package com.welvavex.kmp.pelnetix.api.models.servicerequest.create

import kotlinx.serialization.Serializable

@Serializable
data class ProblemNodesApiRequest(
    val nodeHierarchyLevels: Int? = null,
)

/** The fields every service request create or update request carries. */
@Serializable
abstract class PostServiceRequestBase {
    var status: String? = null
    var priority: String? = null
    var submitToSid: Int? = null
    var dispatchToSid: Int? = null
    var address: String? = null
    var facility_Id: String? = null
    var level_Id: String? = null
    var details: String? = null
    var fieldInvtDone: Boolean? = null
    var dateInvtDone: String? = null
    var projectSid: String? = null
    var metadata: String? = null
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
}
@Serializable
data class CreateServiceRequest(
    val caseIds: List<Long>? = null,
    val workOrderIds: List<Int>? = null,
    val inspectionIds: List<Int>? = null,
    val sourceId: String? = null,
    val startDate: String? = null,
    val initiatedByApp: String? = null,
    val requestId: Int? = null,
    val spatialRefId: Int? = null,
    val x: Double? = null,
    val y: Double? = null,
) : PostServiceRequestBase() {
    var callerAcctNum: String? = null
    var callerAddress: String? = null
    var callerAptNum: String? = null
    var callerCallTime: String? = null
    var callerCellPhone: String? = null
    var callerCity: String? = null
    var callerComments: String? = null
    var callerDistrict: String? = null
    var callerEmail: String? = null
    var callerFax: String? = null
    var callerFirstName: String? = null
    var callerLastName: String? = null
    var callerHomePhone: String? = null
    var callerIsFollowUpCall: Boolean? = null
    var callerIsOwner: Boolean? = null
    var callerOtherPhone: String? = null
    var callerState: String? = null
    var callerType: String? = null
    var callerWorkPhone: String? = null
    var callerZip: String? = null
}
@Serializable
data class UpdateServiceRequest(
    val requestId: Int? = null,
    val actualEndDate: String? = null,
    val resolutionSid: String? = null,
) : PostServiceRequestBase() {
    var dispatchToDate: String? = null
    var customFieldValues: Map<Int, String?>? = null
    var customFieldDateValues: Map<Int, String?>? = null
}
