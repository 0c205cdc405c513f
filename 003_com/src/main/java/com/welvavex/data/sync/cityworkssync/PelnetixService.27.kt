/*
 * Wraps Pelnetix API calls for work orders: two fetches (equipment costs by request id, and
 * attachments by work order id) that return plain lists, plus an attachment upload and an
 * attachment update that return the whole ApiResponse. Every method gets the API section it needs
 * through getPelnetixApi() and sends a request model. A response whose value is null only logs a
 * warning. Fetches turn that null into an empty list, while the attachment methods hand the
 * response back with its null value. Any exception is logged and then rethrown, so callers must
 * catch it.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateWorkOrderAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.WorkOrderAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.RequestCostsByRequestApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import com.welvavex.kmp.util.warn
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.HttpHeaders
import io.ktor.http.headers
import io.ktor.utils.io.ByteReadChannel

/**
 * Each call gets the API from getPelnetixApi() and turns any nonzero response status into an
 * ApiError, so callers never see a failed status as a returned value.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {


    /*********************************************************************
     * Fetch request equipment cost items for the given request ids.
     *********************************************************************/
    override suspend fun fetchRequestEquipmentCosts(requestIds: List<Int>): List<RequestEquipmentCost> {
        try {
            val equipmentCost = getPelnetixApi().equipmentCost
            // The request ids go through unchecked. Unlike the attachment fetch, an empty list
            // still causes a network call here.
            val requestCostsByRequest = RequestCostsByRequestApiRequest(false, requestIds)
            val response = equipmentCost.requestCostsByRequest(requestCostsByRequest)
            if (response.status != 0) {
                errorLog("Fetching Request Equipment Costs Request has failed. Error Code = ${response.errorMessages}")
                // Status is checked before value, so a failed call throws instead of falling
                // through to an empty list.
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching Request Equipment Costs Request returned null value. Warning: ${response.warningMessages}")
            }
            // A successful status with a null value yields an empty list, so callers cannot tell
            // "no costs" apart from a missing value.
            val result = response.value ?: emptyList()
            return result
        } catch (e: Exception) {
            // This catch also sees the ApiError thrown above, so a failed status is logged twice
            // before the same exception is rethrown unchanged.
            errorLog("Exception fetching Request Equipment Costs services from pelnetix", e)
            throw e
        }
    }

    /*********************************************************************
     * Fetch WorkOrder Attachments
     *********************************************************************/
    override suspend fun fetchWorkOrderAttachments(workOrderIds: List<String>): List<WOAttachment> {
        // With no ids there is no API call at all: the method only warns and returns an empty
        // list.
        val result = if (workOrderIds.isNotEmpty()) {
            try {
                val attachmentsApi = getPelnetixApi().attachments
                val workOrderAttachmentsApiRequest = WorkOrderAttachmentsApiRequest(workOrderIds)
                val response = attachmentsApi.workOrderAttachments(workOrderAttachmentsApiRequest)
                if (response.status != 0) {
                    errorLog("Fetching WorkOrder Attachments Request has failed. Error Code = ${response.errorMessages}")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }
                if (response.value == null) {
                    warn("Fetching WorkOrder Attachments Request returned null value. Warning: ${response.warningMessages}")
                }
                val workOrderAttachments = response.value ?: emptyList()

                workOrderAttachments
            } catch (e: Exception) {
                errorLog("Exception fetching WorkOrder Attachments services from pelnetix", e)
                throw e
            }
        } else {
            warn("Fetching WorkOrder Attachments Request can't be performed with empty workOrderIds.")
            emptyList()
        }
        return result
    }

    /**
     * Builds a multipart form with two parts: a JSON "data" part naming the work order, and a
     * streamed "file" part. It returns the server's response, and throws on a nonzero status or on
     * any failure while sending.
     */
    override suspend fun addWorkOrderAttachment(
        workOrderSid: Long,
        fileReadChannel: ByteReadChannel,
        fileFormat: String,
        fileName: String,
    ): ApiResponse<WOAttachment> {
        val response = runCatching {
            // The id is inserted by string template as a quoted string under WorkOrderId, while
            // WorkOrderSid and TaskId are sent as 0. For example, workOrderSid 42 produces
            // "WorkOrderId": "42".
            val attachment =
                """
                {
                    "WorkOrderId": "$workOrderSid",
                    "WorkOrderSid": 0,
                    "TaskId" : 0
                }
             """.trimIndent()

            // The file name is sanitized before it is wrapped in quotes inside the
            // Content-Disposition header.
            val sanitizedFileName = sanitizeFileName(fileName)
            val fileHeader = headers {
                append(HttpHeaders.ContentType, fileFormat)
                append(
                    HttpHeaders.ContentDisposition,
                    "filename=\"${sanitizedFileName}\""
                )
            }

            val multiPartFormDataContent = MultiPartFormDataContent(
                formData {
                    append("data", attachment)
                    // The file bytes are read from the caller's channel as the form is sent, not
                    // copied into memory first. The caller's fileFormat becomes this part's
                    // Content-Type.
                    append(
                        "file",
                        ChannelProvider { fileReadChannel }, // Stream as Content object
                        fileHeader
                    )
                },
            )

            val attachmentsApi = getPelnetixApi().attachments
            val responseBack = attachmentsApi.addWorkOrderAttachments(multiPartFormDataContent)
            if (responseBack.status != 0) {
                errorLog("Uploading WorkOrder Attachment has failed. Error Code = ${responseBack.errorMessages}")
                throw ApiError(responseBack.status, getErrorOrWarningMessages(responseBack))
            }
            if (responseBack.value == null) {
                warn("Unable to Add Attachment to the WorkOrder, returned with value null. Warning: ${responseBack.warningMessages}")
            }

            // On status 0 the response is returned even when its value is null, so callers must
            // check value themselves.
            responseBack
        }
        // The failure is logged here and rethrown by getOrThrow below.
        response.onFailure { e ->
            errorLog("error Uploading WorkOrder Attachment service from pelnetix", e)
            ApiResponse<WOAttachment>().apply { status = 1 }
        }

        return response.getOrThrow()
    }

    override suspend fun updateWorkOrderAttachment(
        attachmentId: Int,
        workOrderId: String,
        title: String,
        description: String
    ): ApiResponse<WOAttachment> {
        val response = runCatching {
            val attachmentsApi = getPelnetixApi().attachments
            // The workOrderId string is sent as the request's workOrderSid field, and title and
            // description are passed through unchanged.
            val updateWorkOrderAttachmentApiRequest = UpdateWorkOrderAttachmentApiRequest(
                attachmentId = attachmentId,
                workOrderSid = workOrderId,
                title = title,
                description = description
            )
            val responseBack =
                attachmentsApi.updateWorkOrderAttachment(updateWorkOrderAttachmentApiRequest)
            // As in the upload, a nonzero status becomes an ApiError inside runCatching. It
            // reaches the caller through getOrThrow below.
            if (responseBack.status != 0) {
                errorLog("Updating Workorder Attachment has failed. Error Code = ${responseBack.errorMessages}")
                throw ApiError(responseBack.status, getErrorOrWarningMessages(responseBack))
            }
            if (responseBack.value == null) {
                warn("Unable to Update Workorder Attachment, returned with value null. Warning: ${responseBack.warningMessages}")
            }

            // The response is returned with status 0 but possibly a null value, after the warning
            // above.
            responseBack
        }
        // The failure is logged here and rethrown by getOrThrow below.
        response.onFailure { e ->
            errorLog("error Updating Workorder Attachment service from pelnetix", e)
            ApiResponse<WOAttachment>().apply { status = 1 }
        }

        // getOrThrow either returns the response or rethrows the exception captured by
        // runCatching, ApiError included.
        return response.getOrThrow()
    }


}
