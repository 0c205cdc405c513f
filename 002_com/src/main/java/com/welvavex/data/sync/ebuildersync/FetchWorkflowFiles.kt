/*
 * Downloads each workflow file through downloadWorkflowFile, whose result pairs a file id with a
 * success flag, logs one warning listing every failed id, then marks each successful id SYNCED in
 * the documents repository.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.util.warn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class FetchWorkflowFiles(
    private val files: List<File>,
    private val repository: EBuilderFileRepository,
) {

    suspend fun run(scope: CoroutineScope) {
        val fileDownloads = files.map {
            // Each async is awaited straight away inside map, so the downloads run one after
            // another rather than in parallel.
            scope.async { downloadWorkflowFile(it, repository) }.await()
        }

        val fileDownloadFailures = fileDownloads.filter { !it.second }
        if (fileDownloadFailures.isNotEmpty()) {
            warn(
                "Error downloading file ids:\n" + fileDownloadFailures.joinToString("\n") { it.first }
            )
        }
        fileDownloads.filter { it.second }.forEach {
            repository.documentsRepository.changeFileStatus(it.first, AttachmentSyncStatus.SYNCED)
        }
    }
}
