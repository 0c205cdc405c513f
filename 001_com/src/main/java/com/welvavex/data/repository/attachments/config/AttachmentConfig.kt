/*
 * Groups photo, video and other attachment limits, each with default values.
 */
package com.welvavex.data.repository.attachments.config

class AttachmentConfig {
    private val photo = PhotoAttachmentConfig()
    private val video = VideoAttachmentConfig()
    private val other = AttachmentSubConfig()
}
