package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.LoginLinksResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteWorkOrderAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateWorkOrderAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import com.welvavex.kmp.util.warn
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository
) : PelnetixServiceInterface, DbClient {

    /**
     * Uploads one file to a work order as a multipart request. A nonzero status or a thrown error
     * is logged and rethrown to the caller.
     */
    override suspend fun addWorkOrderAttachment(
        workOrderSid: Long,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String
    ): ApiResponse<WOAttachment> = runCatching {
        // The same sid goes in twice: quoted as WorkOrderId and as a bare number for WorkOrderSid.
        val data: String = """
                {
                    "WorkOrderId": "$workOrderSid",
                    "WorkOrderSid": ${workOrderSid}
                }
             """.trimIndent()

        // With no stored token the field is sent empty and the upload still goes ahead.
        val token = pelnetixTokenRepository.getPelnetixToken() ?: ""
        // The name is placed inside a quoted Content-Disposition value, so it is sanitized first.
        val sanitizedFilename = sanitizeFileName(fileName)

        // Multipart body carrying the request JSON, the auth token and the file content
        val multiPart = MultiPartFormDataContent(
            formData {
                append("data", data)
                append("token", token)
                append("file", fileBytes, Headers.build {
                    append(HttpHeaders.ContentType, fileFormat)
                    append(HttpHeaders.ContentDisposition, "filename=\"$sanitizedFilename\"")
                })
            }
        )

        // A nonzero status becomes an ApiError, which is logged below and rethrown by getOrThrow.
        // Status 0 with a null value only warns and returns the response.
        return@runCatching pelnetixApi.attachments.addWorkOrderAttachments(multiPart)
            .also { result ->
                if (result.status != 0) {
                    errorLog("Uploading WorkOrder Attachment has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                } else if (result.value == null) {
                    warn("Unable to Add Attachment to the WorkOrder, returned with value null. Warning: ${result.warningMessages}")
                }
            }
    }.onFailure { e ->
        errorLog("error Uploading WorkOrder Attachment service from pelnetix", e)
        ApiResponse<WOAttachment>().apply {
            status = 1
        }
    }.getOrThrow()

    override suspend fun updateWorkOrderAttachment(
        attachmentId: Int,
        workOrderId: String,
        title: String,
        description: String
    ): ApiResponse<WOAttachment> = runCatching {
        return@runCatching pelnetixApi.attachments.updateWorkOrderAttachment(
            UpdateWorkOrderAttachmentApiRequest(attachmentId, workOrderId, title = title, description = description)
        ).also { result ->
            if (result.status != 0) {
                errorLog("Updating Workorder Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Unable to Update Workorder Attachment, returned with value null. Warning: ${result.warningMessages}")
            }
        }
    }.onFailure { e ->
        errorLog("error Updating Workorder Attachment service from pelnetix", e)
        ApiResponse<WOAttachment>().apply {
            status = 1
        }
    }.getOrThrow()

    /**
     * Unlike add and update, this never throws. Any failure, including a nonzero status, is logged
     * and yields a fresh ApiResponse instead.
     */
    override suspend fun deleteWorkOrderAttachments(
        attachmentIds: List<Int>
    ): ApiResponse<String> = runCatching {
        return@runCatching pelnetixApi.attachments.deleteWorkOrderAttachments(
            DeleteWorkOrderAttachmentsApiRequest(attachmentIds)
        ).also { result ->
            if (result.status != 0) {
                errorLog("Deleting WorkOrder Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
        }
    }.onFailure { e ->
        errorLog("error Deleting WorkOrder Attachment service from pelnetix", e)
        ApiResponse<String>().apply {
            status = 1
        }
    }.getOrElse {
        ApiResponse()
    }

    /**
     * A nonzero status is only logged, and the response is still returned. Only thrown exceptions
     * reach the caller.
     */
    override suspend fun getLoginLinks(): LoginLinksResponse = runCatching {
        return@runCatching pelnetixApi.loginLinksApi.getLoginLinks().also { result ->
            if (result.status != 0) {
                errorLog("Fetching Login Links Request has failed. Error Code = ${result.errorMessages}")
            }
        }
    }.onFailure { e ->
        errorLog("Fetching Login Links Request has failed", e)
    }.getOrThrow()
}
