// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// shared models of the pelnetix API (activities, codes, GIS, templates, custom fields).

package com.welvavex.kmp.pelnetix.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ActivityLink(
    var activityLinkId: Long? = null,
    var sourceId: String = "",
    var sourceSid: Int? = null,
    var sourceType: ActivityLinkActivityType = ActivityLinkActivityType.WorkOrder,
    var destId: String = "",
    var destSid: Int? = null,
    var destType: ActivityLinkActivityType = ActivityLinkActivityType.WorkOrder,
    var linkType: ActivityLinkType? = null,
)

@Serializable
enum class ActivityLinkActivityType { Case, Inspection, ServiceRequest, WorkOrder }

@Serializable
enum class ActivityLinkType { Parent, Related }

@Serializable
data class AllLayersRequest(
    val service: String? = null,
)

@Serializable
data class CWFieldBase(
    var fieldName: String? = null,
    var fieldAlias: String? = null,
    var tableName: String? = null,
    var sequenceId: Int? = null,
    var defaultValue: String? = null,
    var codeType: String? = null,
    var useCodeDesc: CodeDescriptionUse? = null,
)

@Serializable
enum class CodeDescriptionUse { Code, Description, CodeDescription }

@Serializable
data class CategoryCustField(
    var categoryId: Int? = null,
    var custFieldId: Int? = null,
    var custFieldName: String? = null,
    var custFieldType: FieldDataType? = null,
    var codeType: String? = null,
    var defaultValue: String? = null,
    var forceSortByCode: Boolean? = null,
    var linkFieldName: String? = null,
    var maxValue: Double? = null,
    var minValue: Double? = null,
    var sequenceId: Int? = null,
    var useCodeDesc: String? = null,
    var useCodeForDisplay: Boolean? = null,
    var isRequired: Boolean? = null,
    var isVisible: Boolean? = null,
)

@Serializable
data class ClientConfiguration(
    var clientConfigurationId: Int = 0,
    var clientType: Int? = null,
    var displayName: String? = null,
    var siteName: String? = null,
    var loginUri: String = "",
    var scope: String? = null,
)

@Serializable
data class CodeDesc(
    var code: String? = null,
    var description: String? = null,
    var codeType: String? = null,
    var isActive: Boolean? = null,
)

@Serializable
data class CustFieldCategoryBase(
    var categoryId: Int? = null,
    var applyToTable: String? = null,
)

@Serializable
enum class FieldDataType { DATE, NUMERIC, VARCHAR }

@Serializable
data class GISLayer(
    var id: Int? = null,
    var name: String? = null,
    var service: String? = null,
    var entityType: String? = null,
)

@Serializable
data class GISPoint(
    var x: Double? = null,
    var y: Double? = null,
    var z: Double? = null,
)

@Serializable
enum class GISServiceType { WEBMAP }

@Serializable
data class InspTempEntityBase(
    var inspTemplateId: Int? = null,
    var applyToEntity: String? = null,
)

@Serializable
data class InspTemplateBase(
    var inspTemplateId: Int? = null,
    var inspTemplateName: String? = null,
    var description: String? = null,
    var priority: String? = null,
    var submitToEmployeeSid: Int? = null,
    var submitToName: String? = null,
    var QAModel: QASequenceModel? = null,
    var isActive: Boolean? = null,
)

@Serializable
data class InspectionBase(
    var inspectionId: Int? = null,
    var inspTemplateId: Int? = null,
    var inspTemplateName: String? = null,
    var status: String? = null,
    var inspDate: String? = null,
    var inspX: Double? = null,
    var inspY: Double? = null,
    var text1: String? = null,
    var initiateDate: String? = null,
    var dateSubmitTo: String? = null,
    var prjStartDate: String? = null,
    var prjFinishDate: String? = null,
    var entityType: String? = null,
    var entitySid: Int? = null,
    var entityUid: String? = null,
    var featureType: String? = null,
    var featureId: Int? = null,
    var featureUid: String? = null,
    var metadata: String? = null,
    var resolution: String? = null,
    var num1: Double? = null,
    var num2: Double? = null,
    var num3: Double? = null,
    var num4: Double? = null,
    var num5: Double? = null,
)

@Serializable
data class LoginLinksResponse(
    var status: Int = 0,
    var errorMessages: List<String>? = null,
    var value: List<ClientConfiguration>? = null,
)

@Serializable
data class PostWorkorderTask(
    val actFinishDate: String? = null,
    val actStartDate: String? = null,
    val assignedTo: Int? = null,
    val comments: String? = null,
    val status: String? = null,
    val taskCode: String? = null,
    val woTaskId: Int? = null,
)

@Serializable
data class Preference(
    var element: String? = null,
    var defaultValue: String? = null,
)

@Serializable
data class PreferenceDomain(
    var element: String? = null,
    var defaultValue: String? = null,
)

@Serializable
data class ProblemLeafBase(
    var problemSid: Int? = null,
    var problemCode: String? = null,
    var description: String? = null,
    var applyToEntity: String = "",
    var comments: String? = null,
    var defaultProjectSid: Int? = null,
    var dispatchTo: Int? = null,
    var domainId: Int? = null,
    var priority: String? = null,
    var qaModel: QASequenceModel? = null,
    var reqCustFieldCatId: Int? = null,
    var submitTo: Int? = null,
)

@Serializable
data class ProblemNode(
    val name: String? = null,
    val value1: Int? = null,
    val value2: Int? = null,
    var nodeSid: Int? = null,
    var nodeName: String? = null,
    var description: String? = null,
    var parentSid: Int? = null,
    var nodeType: TreeNodeType? = null,
    var cancel: Boolean? = null,
)

@Serializable
data class ProjectNameDescription(
    var projectSid: Int? = null,
    var projectName: String? = null,
)

@Serializable
enum class QASequenceModel { Branch, Sequence }

@Serializable
data class ReqCustField(
    var custFieldId: Int? = null,
    var custFieldName: String? = null,
    var codeType: String? = null,
    var useCodeForDisplay: Boolean? = null,
    var value: String? = null,
)

@Serializable
data class RequestBase(
    var requestId: Int? = null,
    var problemSid: Int? = null,
    var status: String? = null,
    var reqCustFieldCatId: Int? = null,
    var submitToSid: Int? = null,
    var initiatedBySid: Int? = null,
    var dateDispatchTo: String? = null,
    var projectSid: Int? = null,
    var fieldInvtDone: Boolean? = null,
    var dateInvtDone: String? = null,
    var srx: Double? = null,
    var sry: Double? = null,
    var text1: String? = null,
    var dateTimeInit: String? = null,
    var dateSubmitTo: String? = null,
    var metadata: String? = null,
    var resolution: String? = null,
    var num1: Double? = null,
    var num2: Double? = null,
    var num3: Double? = null,
    var num4: Double? = null,
    var num5: Double? = null,
)

@Serializable
data class SimpleGisServiceInfo(
    var service: String? = null,
    var serviceType: GISServiceType? = null,
    var security: List<String>? = null,
)

@Serializable
enum class TreeNodeType { L, N, R }

@Serializable
data class WOTask(
    var woTaskId: Int? = null,
    var workOrderId: String? = null,
    var taskSid: Int? = null,
    var taskCode: String? = null,
    var description: String? = null,
    var assignedTo: Int? = null,
    var assignedToName: String? = null,
    var actStartDate: String? = null,
    var actFinishDate: String? = null,
    var comments: String? = null,
    var status: String? = null,
)

@Serializable
data class WorkOrderBase(
    var workOrderId: String? = null,
    var workOrderSid: Long? = null,
    var woTemplateId: String? = null,
    var description: String? = null,
    var status: String? = null,
    var woCustFieldCatId: Int? = null,
    var woXCoordinate: Double? = null,
    var woYCoordinate: Double? = null,
    var text1: String? = null,
    var initiateDate: String? = null,
    var dateSubmitTo: String? = null,
    var metadata: String? = null,
    var resolution: String? = null,
    var num1: Double? = null,
    var num2: Double? = null,
    var num3: Double? = null,
    var num4: Double? = null,
    var num5: Double? = null,
    var priority: String? = null,
    var submitToSid: Int? = null,
    var supervisorSid: Int? = null,
    var projStartDate: String? = null,
    var levelId: String? = null,
    var facilityId: String? = null,
    var woAddress: String? = null,
)

@Serializable
data class WorkOrderTaskCodes(
    var taskSid: Int = 0,
    var responseCode: String = "",
)

@Serializable
data class WorkOrderTaskTemplate(
    var taskSid: Int? = null,
    var responseLabel: String? = null,
)

@Serializable
data class WorkOrderTemplateTask(
    var taskSid: Int? = null,
    var woTemplateId: String? = null,
    var taskName: String? = null,
    var description: String? = null,
    var comments: String? = null,
    var assignedTo: Int? = null,
    var assignedToName: String? = null,
    var domainId: Int? = null,
    var duration: Int? = null,
    var effort: Double? = null,
    var taskSeqId: Int? = null,
)
