package com.welvavex.data.sync.ebuildersync

import app.cash.sqldelight.db.QueryResult

import com.welvavex.data.repository.attachments.AttachmentSyncStatus

class DownloadDomainItemFiles(
    private val files: List<String>,
    private val repository: EBuilderFileRepository,
) {

    /**
     * Files are handled one at a time, and a throw from downloadFile stops the remaining files
     * too.
     */
    suspend fun run(): List<QueryResult<Long>> = files.mapNotNull {
        if (!repository.downloadFile(it)) return@mapNotNull null
        // A file is marked synced only after downloadFile has returned true for it.
        repository.workDatabase.fileQueries.updateDownloadedStatus(AttachmentSyncStatus.SYNCED.ordinalValue, it)
    }
}
