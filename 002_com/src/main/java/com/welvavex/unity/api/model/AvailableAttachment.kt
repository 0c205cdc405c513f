/*
 * Carries an attachment's metadata and turns it into a local Attachment record through
 * transformToAttachment.
 */
package com.welvavex.unity.api.model

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import tables.Attachment

/**
 * Of these properties, only serverId, relatedInternalId, globalId, attributeDefinitionId,
 * description, secondaryRelatedItemInternalId and secondaryRelatedItemDescription reach the
 * converted Attachment.
 */
data class AvailableAttachment(
    val name: String,
    val title: String,
    val serverId: String,
    val contentType: String,
    val size: Long = 0,
    val relatedId: String,
    var relatedFormDefinitionId: String = "",
    var globalId: String = "",
    var relatedInternalId: Long = 0,
    val syncStatus: Long = AttachmentSyncStatus.UNSYNCED.ordinalValue,
    val description: String? = null,
    val attributeDefinitionId: String? = null,
    val secondaryRelatedItemExternalId: Long? = null,
    var secondaryRelatedItemInternalId: Long? = null,
    val secondaryRelatedItemDescription: String? = null
) {
    /**
     * Each call draws a new local id from Sequence.getNextVal. globalId is kept unless it is
     * blank, so the default "" gets one from Sequence.createGlobalId. The record is always marked
     * COMPLETE and SYNCED.
     */
    fun transformToAttachment(): Attachment {
        return Attachment(
            Sequence.getNextVal(),
            globalId.takeIf { it.isNotBlank() } ?: Sequence.createGlobalId(),
            serverId,
            relatedInternalId,
            attributeDefinitionId,
            1L,
            description,
            "COMPLETE",
            AttachmentSyncStatus.SYNCED.ordinalValue,
            secondaryRelatedItemInternalId,
            secondaryRelatedItemDescription
        )
    }
}
