package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus

/**
 * Downloads run one after another, and each file is marked SYNCED after its download succeeds.
 */
private suspend fun EBuilderFileRepository.downloadDomainItemFiles(files: List<String>) = files.map { file ->
    if (downloadFile(file)) {
        workDatabase.fileQueries.updateDownloadedStatus(AttachmentSyncStatus.SYNCED.ordinalValue, file)
    }
}
