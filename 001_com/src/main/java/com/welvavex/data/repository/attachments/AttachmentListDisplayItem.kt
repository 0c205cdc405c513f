/*
 * Immutable row model for one attachment in a list, with ids, sync state, media details and
 * display text, most of them defaulted; two computed properties derive a base name and an
 * extension by splitting names on dots.
 */
package com.welvavex.data.repository.attachments

import androidx.compose.runtime.Immutable

@Immutable
data class AttachmentListDisplayItem(
    val attachmentId: Long,
    val fileGlobalId: String,
    val serverId: String? = null,
    val unityNotifiedStatus: Long = AttachmentSyncStatus.SYNCED.ordinalValue,
    val relatedInternalId: Long = -1,
    val status: String = "COMPLETE",
    val contentType: String = "",
    val mediaSize: Long = 0,
    val attachmentType: AttachmentType? = null,
    val mediaPath: String? = null,
    val folderId: String? = null,
    val syncStatus: AttachmentSyncStatus = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD,
    val filename: String? = null,
    val attachmentName: String = "",
    val attachmentDescription: String = "",
    val byteCountString: String = "",
    val forceRecomposeProperty: Long = 0,
    val isEditable: Boolean = true,
    val attributeDefinitionId: String? = null,
    val secondaryRelatedItemDescription: String? = null
) {
    /**
     * Keeps text before the first dot, so "report.final.pdf" gives "report"; a name without dots
     * comes back whole.
     */
    val attachmentNameWithoutExtension get() = attachmentName.split(".").first()

    val attachmentExtension: String?
        get() {
            // filename takes priority over attachmentName; "a.tar.gz" yields "gz", while a dotless
            // name yields nothing from that source.
            filename?.split(".")?.let {
                if (it.size > 1) {
                    return it.last()
                }
            }
            attachmentName.split(".").let {
                if (it.size > 1) {
                    return it.last()
                }
            }
            // Reached only when neither name contains a dot.
            return null
        }
}
