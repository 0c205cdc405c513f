/*
 * Reads the attachments linked to one internal id and keeps only those still marked unsynced and
 * not deactivated.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus

private suspend fun EBuilderFileRepository.loadUnsyncedFiles(internalId: Long) =
    workDatabase.attachmentQueries.findByRelatedInternalIds(
        listOf(internalId),
    ).executeAsList().filter {
        // A null active counts as active, so only an explicit 0 excludes a row.
        it.unitynotifiedstatus == AttachmentSyncStatus.UNSYNCED.ordinalValue && (it.active == null || it.active != 0L)
    }
