/*
 * Turns a download response into a success flag: only a 200 OK body is streamed into the files
 * directory under fileName, and objectId is marked SYNCED when the save reports success.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode

private suspend fun EBuilderFileRepository.handleDownloadResponse(response: HttpResponse, fileName: String, objectId: String): Boolean =
    when (response.status) {
        HttpStatusCode.OK -> {
            val fileStorage = fileDependenciesHelper.fileStorage
            val directory = fileStorage.getFilesDir()

            fileStorage.saveFile(
                inputStream = response.bodyAsChannel(),
                targetDirectory = directory,
                fileName = fileName
            ).also {
                if (it) {
                    changeFileStatus(objectId, AttachmentSyncStatus.SYNCED)
                }
            }
        }
        else -> {
            // Any other status, including other 2xx codes, returns false without touching storage
            // or file status.
            false
        }
    }
