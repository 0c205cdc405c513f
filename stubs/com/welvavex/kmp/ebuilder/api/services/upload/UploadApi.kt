// Stands in for the maker's ebuilder API client library (com.welvavex.kmp.ebuilder.api): the document upload service.
package com.welvavex.kmp.ebuilder.api.services.upload

import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent

interface UploadApi {
    /** Sends the file content into the folder; the server's answer is returned as it came. */
    suspend fun upload(
        userId: String,
        projectId: String,
        folderId: String,
        fileName: String,
        description: String,
        content: OutgoingContent,
    ): HttpResponse
}
