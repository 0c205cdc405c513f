/*
 * Splits and builds attachment server ids shaped GIS:label/number; unparsable strings yield an
 * empty label, id 0 and isValid false.
 */
package com.welvavex.data

import com.welvavex.kmp.util.warn

class FeatureAttachmentServerId {
    constructor(dbServerId: String) {
        val dbServerIdWithoutPrefix = dbServerId.substringAfter(GIS_FEATURE_PREFIX)
        val split = dbServerIdWithoutPrefix.split(SERVER_ID_DELIMITER)
        val labelName = split.firstOrNull()
        val serverId = split.lastOrNull()?.toLongOrNull()

        // split never returns an empty list, so the prefix check and a numeric last segment decide
        // validity: GIS:Roads/42 gives Roads and 42, and GIS:a/b/7 gives a and 7.
        if (dbServerId.startsWith(GIS_FEATURE_PREFIX) && labelName != null && serverId != null) {
            isValid = true
            mapLabel = labelName
            attachmentId = serverId
        } else {
            warn("Attachment serverId or labelName is not in the correct format")
            isValid = false
            mapLabel = ""
            attachmentId = 0L
        }
    }

    constructor(mapLabel: String, serverId: Long) {
        this.isValid = true
        this.mapLabel = mapLabel
        this.attachmentId = serverId
    }

    val mapLabel: String
    val attachmentId: Long
    val isValid: Boolean

    /**
     * Rebuilds the prefixed form; invalid instances give GIS:/0.
     */
    fun toDbServerId(): String = "$GIS_FEATURE_PREFIX$mapLabel$SERVER_ID_DELIMITER$attachmentId"

    companion object {
        const val GIS_FEATURE_PREFIX = "GIS:"
        const val SERVER_ID_DELIMITER = "/"
    }
}
