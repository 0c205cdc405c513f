/*
 * Holds shared sentinels: -1 and 0 mark unset counts, sizes and auto-download limits, and quality
 * defaults to 1.0.
 */
package com.welvavex.data.repository.attachments.config

interface AttachmentConfigInterface {
    companion object {
        const val NOT_SET: Long = -1
        const val SIZE_NOT_SET: Float = 0f
        const val AUTO_DOWNLOAD_NOT_SET: Float = -1f
        const val REPORT_ATTACHMENT_DESCRIPTION = "REPORT"
        const val DEFAULT_QUALITY : Float = 1.0f
    }
}
