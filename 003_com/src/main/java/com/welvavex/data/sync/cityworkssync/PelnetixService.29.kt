/*
 * Sends inspection-attachment updates and deletes, and reads and writes service-request caller
 * info, through the API handle that each method fetches with getPelnetixApi(). Every method uses
 * the same check: a response status of 0 is success, and any other status is turned into an
 * ApiError inside the try. The catch blocks then decide what the caller gets. Either the error is
 * rethrown, or a status-1 response, an empty list or a default object is returned. No state is
 * shared between calls, and the methods need no call order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteInspectionAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateInspectionAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Wraps Pelnetix attachment and caller-info calls. Failure handling differs per method: the
 * attachment update rethrows, while the others log the failure and return defaults.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * A response with status 0 is returned as is, and any failure reaches the caller as an
     * exception after being logged.
     */
    override suspend fun updateInspectionAttachment(
        attachmentId: Int,
        inspectionId: Int,
        title: String,
        description: String
    ): ApiResponse<InspAttachment> = try {
        val attachmentApi = getPelnetixApi().attachments
        attachmentApi.updateInspectionAttachment(
            UpdateInspectionAttachmentApiRequest(
                attachmentId, inspectionId, title, description
            )
        ).apply {
            // A non-zero status becomes an ApiError carrying that status, which the catch below
            // logs again and then rethrows.
            if (status != 0) {
                errorLog("Updating Inspection Attachment has failed. Error Code = $errorMessages")
                throw ApiError(status, getErrorOrWarningMessages(this))
            }
            // A null value with status 0 only produces a warning and is not treated as a failure,
            // so the caller can still receive a response whose value is null.
            if (value == null) {
                warn("Unable to Update Inspection Attachment, returned with value null. Warning: $warningMessages")
            }
        }
    } catch (e: Throwable) {
        errorLog("error Updating Inspection Attachment service from pelnetix", e)
        ApiResponse<InspAttachment>().apply { status = 1 }
        throw e
    }

    override suspend fun deleteInspectionAttachment(
        attachmentIds: List<Int>
    ): ApiResponse<String> = try {
        val attachmentApi = getPelnetixApi().attachments
        attachmentApi.deleteInspectionAttachments(
            DeleteInspectionAttachmentsApiRequest(attachmentIds)
        ).apply {
            // Raising ApiError here sends API-level failures through the same catch path as
            // transport exceptions.
            if (status != 0) {
                errorLog("Deleting Inspection Attachment has failed. Error Code = $errorMessages")
                throw ApiError(status, getErrorOrWarningMessages(this))
            }
        }
    } catch (e: Throwable) {
        errorLog("error Deleting Inspection Attachment service from pelnetix", e)
        ApiResponse<String>().apply { status = 1 }
        // Any failure, including a non-zero status, returns an ApiResponse with status 1 instead of
        // throwing, so callers must check the response.
        ApiResponse<String>().apply { status = 1 }
    }

    override suspend fun fetchServiceRequestCallerInfo(
        requestIds: List<Int>
    ): List<ServiceRequestCallerInfo> =
        if (requestIds.isEmpty()) emptyList<ServiceRequestCallerInfo>().also {
            warn("Fetching Service Request Caller Info Request can't be performed with empty requestIds.")
        } else try {
            val api = getPelnetixApi().customerCallApi
            api.fetchCallerInfos(ByIdsApiRequest(requestIds)).apply {
                if (status != 0) {
                    errorLog("Fetching Service Request Caller Info Request has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                // A successful response with a null value still ends as an empty list, through the
                // elvis operator below.
                if (value == null) {
                    warn("Unable to fetch Service Request Caller Info, returned with value null. Warning: $warningMessages")
                }
            }.value ?: emptyList()
        } catch (e: Exception) {
            // Only Exception is caught here, so a thrown Error propagates, unlike in the Throwable
            // catches of the other methods.
            errorLog("Exception fetching Service Request Caller Info services from pelnetix", e)
            emptyList()
        }

    /**
     * Returns the server's value, or a newly constructed default ServiceRequestCallerInfo when the
     * value is null or any Throwable is caught.
     */
    override suspend fun updateServiceRequestCallerInfo(
        callerInfo: ServiceRequestCallerInfo
    ): ServiceRequestCallerInfo = try {
        val api = getPelnetixApi().customerCallApi
        api.updateCallerInfo(callerInfo).apply {
            if (status != 0) {
                errorLog("Updating ServiceRequest Caller Info has failed. Error Code = $errorMessages")
                throw ApiError(status, getErrorOrWarningMessages(this))
            }
        }.value ?: ServiceRequestCallerInfo()
    } catch (e: Throwable) {
        errorLog("error Updating ServiceRequest Caller Info service from pelnetix", e)
        ApiResponse<ServiceRequestCallerInfo>().apply { status = 1 }
        ServiceRequestCallerInfo()
    }
}
