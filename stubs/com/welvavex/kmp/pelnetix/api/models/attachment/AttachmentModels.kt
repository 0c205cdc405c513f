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
class DownloadFormAttachmentMetadata

@Serializable
class FormAttachmentData

@Serializable
class FormAttachmentPayload

@Serializable
class FormAttachmentResponse

@Serializable
class InspAttachment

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
class ServiceRequestAttachment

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
class WOAttachment

@Serializable
data class WorkOrderAttachmentsApiRequest(
    val workOrderIds: List<String>? = null,
)
