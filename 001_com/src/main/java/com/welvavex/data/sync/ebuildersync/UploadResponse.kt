/*
 * Wraps the file bytes in a StreamContent and uploads them through UploadApi.upload, returning the
 * raw HTTP response to the caller.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.services.upload.UploadApi
import io.ktor.client.statement.HttpResponse

private suspend fun uploadResponse(
    api: UploadApi,
    userId: String,
    projectId: String,
    folderId: String,
    fileName: String,
    description: String?,
    fileBytes: ByteArray
): HttpResponse {
    val uploadStreamContent =
        StreamContent(fileBytes)
    // A null description is sent as an empty string, so the upload call never receives null.
    val uploadResult: HttpResponse = api.upload(
        userId,
        projectId,
        folderId,
        fileName,
        description ?: "",
        uploadStreamContent
    )
    return uploadResult
}
