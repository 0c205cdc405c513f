/*
 * Sends case addresses, case comments, attachment uploads and attachment deletions to the pelnetix
 * API and returns ApiResponse values. Each call gets its API client from getPelnetixApi. Most
 * calls go through executeApiCall with a short label. Attachment uploads build a multipart form
 * with two parts: a JSON "data" part holding the ids and a "file" part streamed from the caller's
 * channel. Deletion handles its own errors instead of using executeApiCall. Logout only clears the
 * stored token.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteRequestAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrCommentsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsAddCaCorrCommentApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseObjectCommentsAddApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.ByteReadChannel

/**
 * In this class, only logout uses the token repository directly.
 */
class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository
) : PelnetixServiceInterface, DbClient {

    override suspend fun deleteServiceRequestAttachments(attachmentIds: List<Int>): ApiResponse<String> {
        return try {
            val result = getPelnetixApi().attachments.deleteRequestAttachments(
                DeleteRequestAttachmentsApiRequest(attachmentIds)
            )
            // Only status 0 counts as success; any other value, positive or negative, is treated
            // as a failure.
            if (result.status != 0) {
                errorLog("Deleting ServiceRequest Attachment has failed. Error Code = ${result.errorMessages}")
                // This is thrown inside the try, so the catch below takes it too, and the caller
                // never receives an ApiError.
                throw ApiError(
                    result.status,
                    getErrorOrWarningMessages(result)
                )
            }
            result
        } catch (ex: Throwable) {
            errorLog("error Deleting ServiceRequest Attachment service from pelnetix", ex)
            // The server's status and messages are not kept: a result with status 5 logs, throws
            // ApiError(5, …), and then comes back as a fresh response with status 1.
            val errorResponse = ApiResponse<String>().apply {
                status = 1
            }
            errorResponse
        }
    }

    override fun logout() {
        pelnetixTokenRepository.clearToken()
    }

    override suspend fun addCaseAddress(addAddress: CaseAddressAddApiRequest): ApiResponse<CaAddressItemBase> =
        executeApiCall("Add address") {
            getPelnetixApi().caseAddress.add(addAddress)
        }

    override suspend fun addCaseAttachment(
        caObjectId: Int,
        fileReadChannel: ByteReadChannel,
        fileFormat: String,
        fileName: String
    ): ApiResponse<List<ViewDataUploadFilesResult>> {
        // The id is quoted, so it is sent as a JSON string: caObjectId 42 gives {"CaObjectId":
        // "42"}.
        val fileData = """
                {
                    "CaObjectId": "$caObjectId"
                }
            """.trimIndent()

        val sanitizedFilename = fileName.sanitizeFileName()
        val fileHeaders = Headers.build {
            append(HttpHeaders.ContentType, fileFormat)
            // The name is sanitized before it is placed inside the quotes of the header.
            append(HttpHeaders.ContentDisposition, "filename=\"${sanitizedFilename}\"")
        }
        val multipart = formData {
            append("data", fileData)
            // The channel is read when the request body is written, so the caller must not consume
            // it first.
            append("file", ChannelProvider { fileReadChannel }, fileHeaders)
        }
        val multiPartFormDataContent = MultiPartFormDataContent(formData = multipart)
        return executeApiCall("Add case attachment") {
            getPelnetixApi().caseRelDocs.add(multiPartFormDataContent)
        }
    }

    override suspend fun addCaseComments(
        caObjectId: Long,
        commentText: String,
        parentCommentId: Long?,
        isPublic: Boolean
    ): ApiResponse<CaObjectCommentsItemBase> =
        executeApiCall("Add case comments") {
            getPelnetixApi().caseObjectComments.add(
                CaseObjectCommentsAddApiRequest(
                    caObjectId = caObjectId,
                    commentText = commentText,
                    parentCommentId = parentCommentId,
                    isPublic = if(isPublic) "Y" else "N"
                )
            )
        }

    override suspend fun addCaseTaskAttachment(
        caTaskId: Int,
        caObjectId: Int,
        fileReadChannel: ByteReadChannel,
        fileFormat: String,
        fileName: String
    ): ApiResponse<List<ViewDataUploadFilesResult>> {
        // This has the same shape as the case upload, with both ids sent as strings, for example
        // {"CaObjectId": "42", "CaTaskId": "7"}.
        val fileData = """
                {
                    "CaObjectId": "$caObjectId",
                    "CaTaskId": "$caTaskId"
                }
            """.trimIndent()

        val sanitizedFilename = fileName.sanitizeFileName()
        val fileHeaders = Headers.build {
            append(HttpHeaders.ContentType, fileFormat)
            append(HttpHeaders.ContentDisposition, "filename=\"${sanitizedFilename}\"")
        }

        val multipart = formData {
            append("data", fileData)
            append("file", ChannelProvider { fileReadChannel }, fileHeaders)
        }
        val multiPartFormDataContent = MultiPartFormDataContent(formData = multipart)
        return executeApiCall("Add case attachment") {
            // Task uploads go to addTaskRelDoc instead of add, and the extra CaTaskId in the data
            // part links the file to the task.
            getPelnetixApi().caseRelDocs.addTaskRelDoc(multiPartFormDataContent)
        }
    }

}
