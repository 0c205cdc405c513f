// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// attachment models and requests.

package com.welvavex.kmp.pelnetix.api.models.attachment

import kotlinx.serialization.Serializable

@Serializable
data class DeleteInspectionAttachmentsApiRequest(
    val attachmentIds: List<Int>? = null,
)

@Serializable
data class DeleteRequestAttachmentsApiRequest(
    val attachmentIds: List<Int>? = null,
)

@Serializable
data class DeleteWorkOrderAttachmentsApiRequest(
    val attachmentIds: List<Int>? = null,
)

@Serializable
data class DownloadFormAttachmentMetadata(
    var url: String = "",
)

@Serializable
data class FormAttachmentData(
    var data: List<FormAttachmentResponse> = emptyList(),
)

@Serializable
class FormAttachmentPayload

@Serializable
data class FormAttachmentResponse(
    var id: String? = null,
    var fileId: String? = null,
    var fileName: String? = null,
    var description: String? = null,
    var relatedId: String? = null,
)

@Serializable
data class InspAttachment(
    var id: Int? = null,
    var inspectionId: Int? = null,
    var inspQuestionId: Int? = null,
    var attachment: String? = null,
    var title: String? = null,
    var description: String? = null,
)

@Serializable
data class InspectionAttachmentsApiRequest(
    val inspectionIds: List<Int>? = null,
)

@Serializable
data class RequestAttachmentsApiRequest(
    val requestIds: List<Int>? = null,
)

@Serializable
class SearchAttachmentsRequest

@Serializable
data class ServiceRequestAttachment(
    var id: Int? = null,
    var requestId: Int? = null,
    var attachment: String? = null,
    var title: String? = null,
    var description: String? = null,
)

@Serializable
data class UpdateInspectionAttachmentApiRequest(
    val attachmentId: Int? = null,
    val inspectionId: Int? = null,
    val title: String? = null,
    val description: String? = null,
)

@Serializable
data class UpdateServiceRequestAttachmentApiRequest(
    val attachmentId: Int? = null,
    val requestId: Int? = null,
    val title: String? = null,
    val description: String? = null,
)

@Serializable
data class UpdateWorkOrderAttachmentApiRequest(
    val attachmentId: Int? = null,
    val workOrderId: String? = null,
    val title: String? = null,
    val description: String? = null,
)

@Serializable
data class WOAttachment(
    var id: Int? = null,
    var workOrderId: String? = null,
    var attachment: String? = null,
    var title: String? = null,
    var description: String? = null,
)

@Serializable
data class WorkOrderAttachmentsApiRequest(
    val workOrderIds: List<String>? = null,
)
