/*
 * Adds photo resolution, defaulting to 0, and quality, defaulting to 1.0.
 */
package com.welvavex.data.repository.attachments.config

class PhotoAttachmentConfig (
    var resolution: Long = 0L,
    var quality: Float = AttachmentConfigInterface.DEFAULT_QUALITY,
) : AttachmentSubConfig()
