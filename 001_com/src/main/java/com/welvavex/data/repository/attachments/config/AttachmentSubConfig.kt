/*
 * Holds count and size limits for one attachment kind; the defaults are the unset sentinels -1 and
 * 0.
 */
package com.welvavex.data.repository.attachments.config

open class AttachmentSubConfig (
    var maxNumber: Long = AttachmentConfigInterface.NOT_SET,
    var maxSizeMB: Float = AttachmentConfigInterface.SIZE_NOT_SET,
    var autoDownloadMaxSizeMB: Float = AttachmentConfigInterface.SIZE_NOT_SET
)
