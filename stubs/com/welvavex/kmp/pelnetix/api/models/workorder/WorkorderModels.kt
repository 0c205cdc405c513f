// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// work order models and requests.

package com.welvavex.kmp.pelnetix.api.models.workorder

import kotlinx.serialization.Serializable

@Serializable
data class AddEntitiesApiRequest(
    val workOrderId: String? = null,
    val workOrderSId: Long? = null,
    val entityType: String? = null,
    val entityUids: List<String>? = null,
    val concurrent: Boolean? = null,
)

@Serializable
data class ByIdsApiRequest(
    val workOrderIds: List<String>? = null,
)

@Serializable
data class CustomFieldCategoriesApiRequest(
    val includeInactive: Boolean? = null,
)

@Serializable
data class CustomFieldsApiRequest(
    val workOrderSids: List<String>? = null,
)

@Serializable
data class InstructionsByWorkOrderIdsApiRequest(
    val workOrderIds: List<String>? = null,
)

@Serializable
data class MoveWorkOrderApiRequest(
    val spatialReferenceId: Int? = null,
    val workOrderSId: Int? = null,
    val newX: Double? = null,
    val newY: Double? = null,
)

@Serializable
data class RemoveWorkOrderEntityPayload(
    val entityType: String? = null,
    val entityUids: List<String>? = null,
    val workOrderId: String? = null,
    val workOrderSId: Long? = null,
)

@Serializable
data class WOCustField(
    var custFieldId: Int? = null,
    var custFieldName: String? = null,
    var codeType: String? = null,
    var useCodeForDisplay: Boolean? = null,
    var value: String? = null,
)

@Serializable
data class WorkOrderTaskJson(
    val taskDescription: String? = null,
    val taskAssignedTo: Int? = null,
    val taskAssignedToName: String? = null,
    val taskActualStartDate: String? = null,
    val taskActualFinishDate: String? = null,
    val taskResponse: String? = null,
    val taskComments: String? = null,
    val taskStatus: String? = null,
    val woTaskId: Int? = null,
    val taskSid: Int? = null,
)
