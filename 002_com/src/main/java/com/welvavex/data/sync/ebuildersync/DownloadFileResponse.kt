/*
 * Turns the HTTP response for one file download into a saved file and a SYNCED status for
 * objectId, returning true only when the status is OK and the body was written into the file
 * storage's files directory.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode

class DownloadFileResponse(
    private val repository: EBuilderFileRepository,
    private val fileName: String,
    private val objectId: String
) {
    suspend fun handle(response: HttpResponse): Boolean {
        if (response.status != HttpStatusCode.OK) return false

        val fileStorage = repository.fileDependenciesHelper.fileStorage
        val directory = fileStorage.getFilesDir()
        val saved = fileStorage.saveFile(
            response.bodyAsChannel(),
            directory,
            fileName
        )
        if (!saved) return false

        // The status changes only after saveFile succeeds, so a failed write leaves the object's
        // status as it was.
        repository.changeFileStatus(objectId, AttachmentSyncStatus.SYNCED)

        return true
    }
}
