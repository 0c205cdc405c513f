/*
 * Downloads workflow files by objectId, logs one warning listing every id whose download failed,
 * then marks each successful id SYNCED through documentsRepository.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.util.warn

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun EBuilderFileRepository.fetchWorkflowFiles(files: List<File>) {
    // Each download is awaited before the next one is started
    coroutineScope { files.map { async { downloadFileWithObjectId(it) }.await() } }.also {
        // Failed pairs are gathered first, and the warning is skipped when every download
        // succeeded.
        it.filterNot { pair -> pair.second }.let {
            if (it.isNotEmpty()) {
                warn("Error downloading file ids:\n${it.joinToString("\n") { fileId -> fileId.first }}")
            }
        }

        // Only successful ids get a status change; failed ones are left as they are here.
        it.filter { pair -> pair.second }.forEach { pair ->
            documentsRepository.changeFileStatus(
                fileId = pair.first,
                status = AttachmentSyncStatus.SYNCED
            )
        }
    }
}
