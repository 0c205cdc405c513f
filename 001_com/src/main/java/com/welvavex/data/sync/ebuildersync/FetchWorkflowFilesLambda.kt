/*
 * Downloads every given file by its object id, recording for each whether the repository reported
 * success. Failed ids are logged together in one warning, and only the successful ones are then
 * marked SYNCED in the documents repository, once all downloads have finished.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.util.warn

internal class FetchWorkflowFilesLambda(
    private val files: List<File>,
    private val repository: EBuilderFileRepository
) {
    suspend operator fun invoke() {
        // Downloads run one after another in list order.
        val fileDownloads = files.map { file ->
            file.objectId to repository.downloadFile(file.objectId)
        }

        fileDownloads.filter { !it.second }.let { failures ->
            if (failures.isNotEmpty()) {
                warn(
                    "Error downloading file ids:\n${failures.joinToString("\n") { it.first }}"
                )
            }
        }

        fileDownloads.filter { it.second }
            .forEach {
                repository.documentsRepository.changeFileStatus(
                    fileId = it.first,
                    status = AttachmentSyncStatus.SYNCED
                )
            }
    }
}
