/*
 * Lists the attachments related to one internal id whose notified status is still UNSYNCED and
 * that are not inactive.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus

import tables.FindByRelatedInternalIds

class FindUnsyncedAttachments(
    private val repository: EBuilderFileRepository,
    private val internalId: Long,
) {

    fun run(): List<FindByRelatedInternalIds> = repository.workDatabase
        .attachmentQueries
        .findByRelatedInternalIds(listOf(internalId))
        .executeAsList()
        .filter { it.unitynotifiedstatus == AttachmentSyncStatus.UNSYNCED.ordinalValue && (it.active == null || it.active != 0L) }
}
