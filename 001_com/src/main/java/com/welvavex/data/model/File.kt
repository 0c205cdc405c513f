/*
 * Describes one attachment file with its size, content type and sync status.
 */
package com.welvavex.data.model

import com.welvavex.data.repository.attachments.AttachmentSyncStatus

/**
 * path and description stay null unless given.
 */
data class File(
    val id: String,
    val name: String,
    val size: Long,
    val extension: String,
    val downloaded: AttachmentSyncStatus,
    val contentType: String,
    val path: String? = null,
    val description: String? = null
)
