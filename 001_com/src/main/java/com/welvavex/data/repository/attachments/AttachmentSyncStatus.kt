/*
 * Attachment sync states, each with a fixed Long code that from maps back to a state.
 */
package com.welvavex.data.repository.attachments

enum class AttachmentSyncStatus(val ordinalValue: Long) {
    UNSYNCED(0),
    RESYNC_REQUIRED(1),
    SYNCED(2),
    DONT_AUTO_DOWNLOAD(3),
    DOWNLOADING(4),
    QUEUED_FOR_DOWNLOAD(5),
    QUEUED_FOR_UPLOAD(6),
    UPLOADING(7),
    ;

    companion object {
        fun from(value: Long): AttachmentSyncStatus {
            // Unknown codes fall back to UNSYNCED: from(5) gives QUEUED_FOR_DOWNLOAD, while
            // from(9) gives UNSYNCED.
            return entries.firstOrNull { it.ordinalValue == value } ?: UNSYNCED
        }
    }
}
