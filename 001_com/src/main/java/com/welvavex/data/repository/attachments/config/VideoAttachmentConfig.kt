/*
 * Extends the shared limits with a video duration and quality and resolution maps keyed by
 * platform enum name; a null map or an absent key yields null.
 */
package com.welvavex.data.repository.attachments.config

import unnamed.PLATFORM_NAME

data class VideoAttachmentConfig (
    var durationMinutes: Long = 0L,
    var quality : Map<String, String>? = null,
    var resolution : Map<String, String>? = null
) : AttachmentSubConfig() {
    fun getPlatformQuality() : String? {
        val platformName = PLATFORM_NAME.name
        return quality?.get(platformName)
    }

    fun getPlatformResolution() : String? {
        val platformName = PLATFORM_NAME.name
        return resolution?.get(platformName)
    }
}
