package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.RequestAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import com.welvavex.kmp.util.warn
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository
): PelnetixServiceInterface, DbClient {

    override suspend fun fetchServiceRequestCallerInfo(requestIds: List<Int>): List<ServiceRequestCallerInfo> {
        // Empty ids return before any network call, so callers cannot tell this from a failed
        // fetch or an empty result.
        if (requestIds.isEmpty()) {
            warn("Fetching Service Request Caller Info Request can't be performed with empty requestIds.")
            return emptyList()
        }
        try {
            val result = getPelnetixApi().customerCallApi.fetchCallerInfos(
                ByIdsApiRequest(requestIds)
            )

            // ApiError thrown below is caught by the catch at the end of this block, so a non-zero
            // status ends in an empty list and is never seen by callers.
            try {
                // Only status 0 counts as success.
                if (result.status != 0) {
                    errorLog("Fetching Service Request Caller Info Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                } else if (result.value == null) {
                    warn("Unable to fetch Service Request Caller Info, returned with value null. Warning: ${result.warningMessages}")
                }
                // A successful call with a null value is treated the same as no caller info.
                return result.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching Service Request Caller Info services from pelnetix", e)
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Caller Info services from pelnetix", e)
        }
        return emptyList()
    }

    override suspend fun updateServiceRequestCallerInfo(callerInfo: ServiceRequestCallerInfo): ServiceRequestCallerInfo {
        try {
            val result = getPelnetixApi().customerCallApi.updateCallerInfo(callerInfo)

            if (result.status != 0) {
                errorLog("Updating ServiceRequest Caller Info has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            return result.value ?: ServiceRequestCallerInfo()
        } catch (e: Throwable) {
            errorLog("error Updating ServiceRequest Caller Info service from pelnetix", e)
            val apiResponse = ApiResponse<ServiceRequestCallerInfo>()
            apiResponse.status = 1
            return ServiceRequestCallerInfo()
        }
    }


    override suspend fun fetchServiceRequestAttachments(requestIds: List<Int>): List<ServiceRequestAttachment> {
        if (requestIds.isEmpty()) {
            warn("Fetching WorkOrder Attachments Request can't be performed with empty workOrderIds.")
            return emptyList()
        }
        try {
            val result = getPelnetixApi().attachments.requestAttachments(
                RequestAttachmentsApiRequest(requestIds)
            )

            // ApiError thrown here is caught and logged below, so every failure returns an empty
            // list.
            try {
                if (result.status != 0) {
                    errorLog("Fetching Service Request Attachments Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                } else if (result.value == null) {
                    warn("Unable to fetch Service Request Attachment, returned with value null. Warning: ${result.warningMessages}")
                }
                return result.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching Service Request Attachments services from pelnetix", e)
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Attachments services from pelnetix", e)
        }
        return emptyList()
    }

    override suspend fun addServiceRequestAttachments(
        requestId: Int,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String): ApiResponse<ServiceRequestAttachment> {
        try {

            val data =
                """
                {
                    "RequestId": "$requestId",
                }
             """.trimIndent()
            // With no stored token the upload still goes out, carrying an empty token field.
            val token = pelnetixTokenRepository.getPelnetixToken() ?: ""
            // The name is placed inside a quoted Content-Disposition value, so it is sanitized
            // before use.
            val sanitizedFilename = sanitizeFileName(fileName)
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

            val result =
                getPelnetixApi().attachments.addServiceRequestAttachment(multiPart)

            // A non-zero status jumps to the catch below instead of reaching the return.
            if (result.status != 0) {
                errorLog("Uploading ServiceRequest Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Unable to Upload ServiceRequest Attachment, returned with value null. Warning: ${result.warningMessages}")
            }

            // The response is returned even when its value is null, so callers must check value as
            // well as status.
            return result

        } catch (e: Throwable) {
            // Every failure ends here and returns a new ApiResponse instead of throwing.
            errorLog("error Uploading ServiceRequest Attachment service from pelnetix", e)
            val apiResponse = ApiResponse<ServiceRequestAttachment>()
            apiResponse.status = 1
            return ApiResponse<ServiceRequestAttachment>()
        }
    }

}
