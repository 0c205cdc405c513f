/*
 * Wraps the Pelnetix attachment and service-request-entity endpoints and turns each ApiResponse
 * into a value or an error for the sync layer. Each method checks the response status the same
 * way. A nonzero status is logged and thrown as ApiError, built from getErrorOrWarningMessages. A
 * zero status with a null value only logs a warning. The methods differ in what a failure looks
 * like to the caller: the attachment fetch returns an empty list, the upload returns a status-1
 * response, and the update and entity fetch rethrow. The class holds no fields, so calls need no
 * particular order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.RequestAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateServiceRequestAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import com.welvavex.kmp.util.warn
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.HeadersBuilder
import io.ktor.utils.io.ByteReadChannel

class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchServiceRequestAttachments(requestIds: List<Int>): List<ServiceRequestAttachment> {
        // An empty id list returns at once, before any API call, with only a warning logged.
        if (requestIds.isEmpty()) {
            warn("Fetching WorkOrder Attachments Request can't be performed with empty workOrderIds.")
            return emptyList()
        }
        return try {
            val response = getPelnetixApi().attachments.requestAttachments(
                RequestAttachmentsApiRequest(requestIds)
            )

            // Status 0 means success. Any other value is thrown here and caught below, so a
            // rejected request and a request with no attachments both give the caller an empty
            // list.
            if (response.status != 0) {
                errorLog("Fetching Service Request Attachments Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            } else if (response.value == null) {
                warn("Unable to fetch Service Request Attachment, returned with value null. Warning: ${response.warningMessages}")
            }

            // A successful response with a null value also becomes an empty list, after the
            // warning above.
            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Attachments services from pelnetix", e)
            emptyList()
        }
    }

    override suspend fun addServiceRequestAttachments(
        requestId: Int,
        fileReadChannel: ByteReadChannel,
        fileFormat: String,
        fileName: String
    ): ApiResponse<ServiceRequestAttachment> {
        return runCatching {
            // The JSON "data" part carries only the request id, sent as a quoted string. For
            // example, id 42 is sent as "RequestId": "42".
            val data = """
                {
                    "RequestId": "$requestId",
                }
             """.trimIndent()

            // The name goes inside the quotes of the Content-Disposition header below, so it is
            // passed through sanitizeFileName first.
            val sanitizedFilename = sanitizeFileName(fileName)

            val headers = HeadersBuilder().apply {
                append("Content-Type", fileFormat)
                append("Content-Disposition", "filename=\"$sanitizedFilename\"")
            }.build()

            val formData = formData {
                append("data", data)

                // The file part streams from the caller's channel through ChannelProvider. The
                // provider hands back that same channel instance, so its bytes are read as the
                // form is sent.
                append(
                    key = "file",
                    value = ChannelProvider { fileReadChannel },
                    headers = headers
                )
            }

            val response = getPelnetixApi().attachments.addServiceRequestAttachment(
                MultiPartFormDataContent(formData)
            )
            if (response.status != 0) {
                errorLog("Uploading ServiceRequest Attachment has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            } else if (response.value == null) {
                warn("Unable to Upload ServiceRequest Attachment, returned with value null. Warning: ${response.warningMessages}")
            }
            response
        }.onFailure {
            errorLog("error Uploading ServiceRequest Attachment service from pelnetix", it)
            ApiResponse<ServiceRequestAttachment>().apply {
                status = 1
            }
        }.getOrElse { ApiResponse<ServiceRequestAttachment>().apply { status = 1 } }
    }

    override suspend fun updateServiceRequestAttachment(
        attachmentId: Int,
        requestId: Int,
        title: String,
        description: String
    ): ApiResponse<ServiceRequestAttachment> {
        // The status check mirrors the upload path. The difference is that getOrThrow hands any
        // failure back to the caller.
        val response = runCatching {
            val result = getPelnetixApi().attachments.updateServiceRequestAttachment(
                UpdateServiceRequestAttachmentApiRequest(attachmentId, requestId, title, description)
            )
            if (result.status != 0) {
                errorLog("Updating Service Request Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Unable to Update Service Request Attachment, returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.onFailure {
            // After logging, getOrThrow rethrows the ApiError or the original exception, so
            // callers must handle errors themselves rather than check for status 1.
            errorLog("error Updating Service Request Attachment service from pelnetix", it)
            ApiResponse<ServiceRequestAttachment>().apply { status = 1 }
        }.getOrThrow()
        return response
    }

    override suspend fun fetchServiceRequestEntitiesByRequestIds(
        requestIds: List<Int>,
        getGisData: Boolean,
    ): List<ServiceRequestEntity> {
        // Unlike the attachment fetch, errors here are logged and then rethrown. A caller can
        // therefore tell a failed call apart from a request that has no entities.
        try {
            val response = getPelnetixApi().serviceRequestEntitiesApi.getEntities(ByIdsApiRequest(requestIds))
            if (response.status != 0) {
                errorLog("Fetching ServiceRequest Entities By ServiceRequest Ids Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            } else if (response.value == null) {
                warn("Fetching ServiceRequest Entities By ServiceRequest Ids Request returned null value. Warning: ${response.warningMessages}")
            }

            // A null value on a successful status still yields an empty list, not an error.
            return response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching ServiceRequest Entities By ServiceRequest Ids services from pelnetix", e)
            throw e
        }
    }

}
