package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteInspectionAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.InspectionAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateInspectionAttachmentApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import com.welvavex.kmp.util.warn
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData

/**
 * Part of PelnetixService: the inspection attachment calls that fetch, upload,
 * update and delete attachments through the Pelnetix API.
 */
class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository
) : PelnetixServiceInterface, DbClient {

    companion object {
        private const val SUCCESS_STATUS_CODE = 0
    }

    override suspend fun fetchInspectionAttachments(inspectionIds: List<Int>): List<InspAttachment> {
        // An empty id list returns an empty list without calling the API.
        if (inspectionIds.isEmpty()) {
            warn("Fetching Inspection Attachments Request can't be performed with empty inspectionIds.")
            return emptyList()
        }
        try {
            val request =
                InspectionAttachmentsApiRequest(inspectionIds = inspectionIds)
            val response = getPelnetixApi().attachments.inspectionAttachments(request)
            // Any status other than 0 counts as a failure. The ApiError is caught below, logged a
            // second time and rethrown.
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Inspection Attachments Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching Inspection Attachments Request returned null value. Warning: ${response.warningMessages}")
            }
            // A successful response with a null value is treated as no attachments.
            return response.value.orEmpty()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Attachments services from pelnetix", e)
            throw e
        }
    }

    override suspend fun addInspectionAttachment(
        inspectionId: Int,
        questionId: Int?,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String
    ): ApiResponse<InspAttachment> {
        return try {
            val dataAttributes = listOfNotNull(
                "\"InspectionId\": \"$inspectionId\"",
                questionId?.let { "\"InspQuestionId\": \"$it\"" }
            )
            // Builds the JSON for the data field by hand, with ids quoted as strings. For example,
            // inspectionId 12 and questionId 5 give {"InspectionId": "12", "InspQuestionId": "5"},
            // one attribute per line. Without a questionId, only InspectionId is sent.
            val data = "{\n${dataAttributes.joinToString(",\n")}\n}"
            // A missing token becomes an empty string, and the upload is still sent.
            val token = pelnetixTokenRepository.getPelnetixToken().orEmpty()
            val sanitizedFilename = sanitizeFileName(fileName)
            val formData = MultiPartFormDataContent(
                formData {
                    addInspectionAttachmentFormFields(
                        data = data,
                        token = token,
                        fileBytes = fileBytes,
                        fileFormat = fileFormat,
                        sanitizedFilename = sanitizedFilename,
                        formBuilder = this
                    )
                }
            )
            val response = getPelnetixApi().attachments.addInspectionAttachment(formData)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Uploading Inspection Attachment has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Unable to Upload Attachment to Inspection, returned with value null. Warning: ${response.warningMessages}")
            }
            // The response is returned even when its value is null, so callers must handle a null
            // value.
            response
        } catch (e: Throwable) {
            errorLog("error Uploading Inspection Attachment service from pelnetix", e)
            // The throw inside apply means this response is never returned. The caller always
            // receives the original exception, including ApiError.
            ApiResponse<InspAttachment>().apply {
                status = 1
                throw e
            }
        }
    }


    override suspend fun updateInspectionAttachment(
        attachmentId: Int,
        inspectionId: Int,
        title: String,
        description: String
    ): ApiResponse<InspAttachment> {
        return try {
            val request = UpdateInspectionAttachmentApiRequest(
                attachmentId = attachmentId,
                inspectionId = inspectionId,
                title = title,
                description = description
            )
            val response = getPelnetixApi().attachments.updateInspectionAttachment(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Updating Inspection Attachment has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Unable to Update Inspection Attachment, returned with value null. Warning: ${response.warningMessages}")
            }
            response
        } catch (e: Throwable) {
            errorLog("error Updating Inspection Attachment service from pelnetix", e)
            // The throw inside apply means this response is never returned. The caller always
            // receives the original exception.
            ApiResponse<InspAttachment>().apply {
                status = 1
                throw e
            }
        }
    }

    override suspend fun deleteInspectionAttachment(attachmentIds: List<Int>): ApiResponse<String> {
        return try {
            val request = DeleteInspectionAttachmentsApiRequest(attachmentIds = attachmentIds)
            val response =
                getPelnetixApi().attachments.deleteInspectionAttachments(request = request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Deleting Inspection Attachment has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            response
        } catch (e: Throwable) {
            // Unlike the other calls, a failed delete, including an ApiError for a non-zero
            // status, is logged and not rethrown.
            errorLog("error Deleting Inspection Attachment service from pelnetix", e)
            ApiResponse<String>().apply {
                status = 1
            }
            // A failed delete hands back a fresh response with its default status
            ApiResponse<String>()
        }
    }


}
