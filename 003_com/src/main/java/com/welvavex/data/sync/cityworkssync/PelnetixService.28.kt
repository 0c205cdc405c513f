package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.LoginLinksResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteWorkOrderAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.InspectionAttachmentsApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import com.welvavex.kmp.util.warn
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.ByteReadChannel

class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Delete workorder attachments.
     */
    override suspend fun deleteWorkOrderAttachments(attachmentIds: List<Int>): ApiResponse<String> {
        // Any failure, including the ApiError thrown for a non-zero status, is absorbed here, so
        // callers get an ApiResponse with status 1 instead of an exception.
        return runCatching {
            val result = getPelnetixApi().attachments.deleteWorkOrderAttachments(DeleteWorkOrderAttachmentsApiRequest(attachmentIds))
            if (result.status != 0) {
                errorLog("Deleting WorkOrder Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            result
        }.onFailure {
            errorLog("error Deleting WorkOrder Attachment service from pelnetix", it)
            ApiResponse<String>().apply { status = 1 }
        }.getOrElse { ApiResponse<String>().apply { status = 1 } }
    }

    /**
     * Direct pass-through fetch with no parsing or mapping.
     */
    override suspend fun getLoginLinks(): LoginLinksResponse {
        // A non-zero status is only logged and the response is still returned, while thrown
        // exceptions are logged and rethrown.
        return runCatching {
            val response = getPelnetixApi().loginLinksApi.getLoginLinks()
            if (response.status != 0) {
                errorLog("Fetching Login Links Request has failed. Error Code = ${response.errorMessages}")
            }
            response
        }.getOrElse { thrown ->
            errorLog("Fetching Login Links Request has failed", thrown)
            throw thrown
        }
    }

    override suspend fun fetchInspectionAttachments(inspectionIds: List<Int>): List<InspAttachment> {
        // An empty id list returns an empty result without sending a request.
        if (inspectionIds.isEmpty()) {
            warn("Fetching Inspection Attachments Request can't be performed with empty inspectionIds.")
            return emptyList()
        }

        return try {
            val result = getPelnetixApi().attachments.inspectionAttachments(InspectionAttachmentsApiRequest(inspectionIds))
            if (result.status != 0) {
                errorLog(
                    "Fetching Inspection Attachments Request has failed. Error Code = ${result.errorMessages}"
                )
                throw ApiError(
                    statusCode = result.status,
                    errorMessage = getErrorOrWarningMessages(result)
                )
            }

            // A zero status with a null value is treated as no attachments and becomes an empty
            // list.
            if (result.value == null) {
                warn(
                    "Fetching Inspection Attachments Request returned null value. Warning: ${result.warningMessages}"
                )
            }

            result.value ?: emptyList()
        } catch (e: Exception) {
            // Errors are logged and rethrown, including the ApiError for a non-zero status.
            errorLog("Exception fetching Inspection Attachments services from pelnetix", e)
            throw e
        }
    }


    /**
     * addInspectionAttachment - Upload a file attachment to an inspection
     *
     * @param inspectionId The ID of the inspection
     * @param questionId The ID of the inspection question, left out of the data when null
     * @param fileReadChannel The file content as ByteReadChannel
     * @param fileFormat The MIME type of the file (e.g., "image/png")
     * @param fileName The name of the file
     */
    override suspend fun addInspectionAttachment(
        inspectionId: Int,
        questionId: Int?,
        fileReadChannel: ByteReadChannel,
        fileFormat: String,
        fileName: String,
    ): ApiResponse<InspAttachment> {
        return try {
            // Create the JSON data object as a string with proper JSON formatting
            // Leave out questionId when it is null
            // Filter out null entries and join existing ones
            val jsonFields = listOf(
                "\"InspectionId\": \"$inspectionId\"",
                questionId?.let { "\"InspQuestionId\": \"$it\"" }
            ).filterNotNull()
            // Ids are sent as quoted strings. For example, inspectionId 12 with questionId 5 gives
            // {\n"InspectionId": "12",\n"InspQuestionId": "5"\n}, and with a null questionId only
            // the first field appears.
            val dataJson = "{\n${jsonFields.joinToString(",\n")}\n}"

            // The name is sanitized because it goes inside the quoted Content-Disposition
            // filename.
            val sanitizedFilename = sanitizeFileName(fileName)

            // Create MultiPartFormDataContent with data field and file as ChannelProvider
            val multipartContent = MultiPartFormDataContent(
                formData {
                    // Add data field
                    append("data", dataJson)

                    val headers = Headers.build {
                        append(HttpHeaders.ContentType, fileFormat)
                        append(HttpHeaders.ContentDisposition, "filename=\"$sanitizedFilename\"")
                    }

                    // Add file with ChannelProvider for streaming
                    append(
                        key = "file",
                        value = ChannelProvider {
                            // The provider returns the same channel on every call, so the file
                            // bytes can be read only once and the channel must not be consumed
                            // before this upload.
                            fileReadChannel
                        },
                        headers = headers
                    )
                }
            )

            val result = getPelnetixApi().attachments.addInspectionAttachment(multipartContent)

            // Check for API-level errors
            if (result.status != 0) {
                errorLog(
                    "Uploading Inspection Attachment has failed. Error Code = ${result.errorMessages}"
                )
                throw ApiError(
                    statusCode = result.status,
                    errorMessage = getErrorOrWarningMessages(result)
                )
            }

            // A zero status with a null value is still returned as success and only warned about.
            if (result.value == null) {
                warn(
                    "Unable to Upload Attachment to Inspection, returned with value null. Warning: ${result.warningMessages}"
                )
            }

            result

        } catch (e: Throwable) {
            // Errors are logged and rethrown to the caller.
            errorLog("error Uploading Inspection Attachment service from pelnetix", e)
            ApiResponse<InspAttachment>().apply { status = 1 }
            throw e
        }
    }
}
