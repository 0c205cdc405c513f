package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

// This file shows part of the PelnetixService class: the factory for the Pelnetix API client,
// the wrappers that run Pelnetix API calls and log their failures, the message text helper,
// and the form-part helpers for attachments.
// Members used here but declared elsewhere in the class:
//   fun getBaseUrl(): String
class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository
) : PelnetixServiceInterface, DbClient {

    // Builds the API client for the current base URL; the mapping key itself is not used.
    private fun createPelnetixApi(key: ServiceMappingKey): PelnetixApiUtil =
        PelnetixApiUtil(ApiConfiguration(getBaseUrl()), pelnetixTokenRepository)

    private suspend fun executeBaseApiCall(
        description: String,
        method: suspend () -> BaseApiResponse
    ): BaseApiResponse = runCatching {
        val response = method()
        // Any non-zero status counts as a failure. The response is still returned after logging.
        if (response.status != 0) {
            errorLog("$description failed\n${getErrorOrWarningMessages(response)}")
        }
        response
    }.getOrElse { e ->
        errorLog("$description error", e)
        // When the call throws, callers get a fresh response with status 1 instead of the
        // exception. No messages from the failed call are carried over.
        BaseApiResponse().also { it.status = 1 }
    }

    private suspend fun <TResponse> executeApiCall(
        description: String,
        method: suspend () -> ApiResponse<TResponse>
    ): ApiResponse<TResponse> = runCatching {
        val response = method()
        if (response.status != 0) {
            errorLog("$description failed\n${getErrorOrWarningMessages(response)}")
        } else if (response.value == null) {
            warn("$description had an unexpected null value\n${getErrorOrWarningMessages(response)}")
        }
        response
    }.getOrElse { e ->
        errorLog("$description error", e)
        // As in the base wrapper, a thrown call becomes an empty response with status 1.
        ApiResponse<TResponse>().also { it.status = 1 }
    }

    private fun getErrorOrWarningMessages(result: BaseApiResponse): String? {
        var messages = result.errorMessages?.map { it.displayText }?.joinToString(separator = "\n")
        // Warnings are used only when there are no errors or the error texts join to an empty
        // string. With neither list present the result is null, and the log line then ends in
        // "null". Error texts "A" and "B" give "A\nB".
        if (messages.isNullOrEmpty()) {
            messages = result.warningMessages?.map { it.displayText }?.joinToString(separator = "\n")
        }
        return messages
    }

    private fun addWorkOrderAttachment(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            // Every attachment form has the same parts: "data", "token", and the bytes under
            // "file" with their content type and a Content-Disposition holding only the filename.
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    private fun addInspectionAttachment(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    private fun addServiceRequestAttachments(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    private fun addCaseAttachment(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    private fun addCaseTaskAttachment(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }
}
