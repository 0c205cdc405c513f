package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteRequestAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateServiceRequestAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import com.welvavex.kmp.util.warn
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData

class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository
) : DbClient,
    PelnetixServiceInterface {


    /**
     * Updates the title and description of a service request attachment.
     * Failures are logged and rethrown.
     */
    override suspend fun updateServiceRequestAttachment(
        attachmentId: Int,
        requestId: Int,
        title: String,
        description: String,
    ): ApiResponse<ServiceRequestAttachment> {
        return try {
            val result =
                pelnetixApi.attachments.updateServiceRequestAttachment(
                    UpdateServiceRequestAttachmentApiRequest(
                        attachmentId, requestId, title, description
                    )
                )
            // Any nonzero status counts as failure, even when a value came back.
            if (result.status != 0) {
                errorLog("Updating Service Request Attachment has failed. Error Code = ${result.errorMessages}")
                // This ApiError is caught by the handler below, so it is logged a second time
                // there before being rethrown to the caller.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // Status 0 with a null value is not treated as a failure; it is only warned about and
            // the response is still returned.
            if (result.value == null) warn("Unable to Update Service Request Attachment, returned with value null. Warning: ${result.warningMessages}")
            return result

        } catch (e: Throwable) {
            errorLog("error Updating Service Request Attachment service from pelnetix", e)
            ApiResponse<ServiceRequestAttachment>().apply { status = 1 }
            throw e
        }
    }


    /**
     * Fetches service request entities by service request ids.
     */
    override suspend fun fetchServiceRequestEntitiesByRequestIds(
        requestIds: List<Int>,
        getGisData: Boolean,
    ): List<ServiceRequestEntity> {

        return try {
            val result =
                pelnetixApi.serviceRequestEntitiesApi.getEntities(ByIdsApiRequest(requestIds))
            if (result.status != 0) {
                errorLog("Fetching ServiceRequest Entities By ServiceRequest Ids Request has failed. Error Code = ${result.errorMessages}")
                // Thrown inside the try, so the catch below logs it again and rethrows it
                // unchanged.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) warn("Fetching ServiceRequest Entities By ServiceRequest Ids Request returned null value. Warning: ${result.warningMessages}")
            // A null value at status 0 becomes an empty list, so callers cannot tell it apart from
            // a request that matched no entities.
            return result.value ?: emptyList()

        } catch (e: Exception) {
            errorLog("error fetching ServiceRequest Entities By ServiceRequest Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Deletes the given service request attachments.
     */
    override suspend fun deleteServiceRequestAttachments(attachmentIds: List<Int>): ApiResponse<String> {
        return try {
            val result =
                pelnetixApi.attachments.deleteRequestAttachments(DeleteRequestAttachmentsApiRequest(attachmentIds))
            if (result.status != 0) {
                errorLog("Deleting ServiceRequest Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            return result

        } catch (e: Throwable) {
            errorLog("error Deleting ServiceRequest Attachment service from pelnetix", e)
            // Failures here, including the ApiError thrown above, never reach the caller: they are
            // logged and a default-constructed ApiResponse is returned in their place.
            ApiResponse<String>()
        }
    }

    //region PLL

    override fun logout() {
        // Only the stored token is cleared; no request is sent to the server.
        pelnetixTokenRepository.clearToken()
    }

    /**
     * Adds a new address item for the case.
     *
     * Posts the request to the Pelnetix API.
     *
     *@param addAddress The data representing the address to add.
     *
     * @return A wrapped response containing either a successful result or an error from the API.
     */
    override suspend fun addCaseAddress(addAddress: CaseAddressAddApiRequest): ApiResponse<CaAddressItemBase> {
        return executeApiCall("Add address") { pelnetixApi.caseAddress.add(addAddress) }
    }

    override suspend fun addCaseAttachment(
        caObjectId: Int,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String
    ): ApiResponse<List<ViewDataUploadFilesResult>> {
        // The object id is sent as a quoted JSON string, not a number.
        val data = """
                {
                    "CaObjectId": "$caObjectId"
                }
            """.trimIndent()

        // A missing token is passed through getStringOrDefault, so the form is built even without
        // a stored token.
        val token = StringUtils.getStringOrDefault(pelnetixTokenRepository.getPelnetixToken())
        // Only the sanitized name goes into the form.
        val filename = fileName.sanitizeFileName()
        val multiPart = MultiPartFormDataContent(
            formData {
                buildCaseAttachmentForm(data, token, fileBytes, fileFormat, filename, this)
            })
        return executeApiCall("Add case attachment") { pelnetixApi.post(multiPart) }
    }

}
