/*
 * Describes an attachment by its serverId and converts it into a local Attachment row. The var
 * fields can be filled in with local values before transformToAttachment reads them. This applies
 * above all to relatedInternalId, secondaryRelatedItemInternalId and globalId.
 */
package com.welvavex.unity.api.model

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import tables.Attachment

data class AvailableAttachment (
    val name:                                           String,
    val title:                                          String,
    val serverId:                                       String,
    val contentType:                                    String,
    val size:                                           Long                   = 0L,

    val relatedId:                                      String,
    var relatedFormDefinitionId:                        String                 = "",
    var globalId:                                       String                 = "",
    var relatedInternalId:                              Long                   = 0,
    val syncStatus:                                     Long                   = AttachmentSyncStatus.UNSYNCED.getOrdinalValue(),
    val description:                                    String?                = null,
    val attributeDefinitionId:                          String?                = null,     //used to link related attribute definition

    val secondaryRelatedItemExternalId:                 Long?                  = null,
    var secondaryRelatedItemInternalId:                 Long?                  = null,
    val secondaryRelatedItemDescription:                String?                = null
) {

    /**
     * Takes a fresh id from Sequence on each call, so two calls give two Attachment objects with
     * different ids. The row's relatedId comes from relatedInternalId (default 0), not from the
     * string relatedId. It should therefore be set first.
     */
    fun transformToAttachment(): Attachment {
        //fall back to a newly created global id when none is set
        val id            = Sequence.getNextVal()
        // isNotBlank also rejects whitespace-only values such as " ", not just the default "". So
        // those values get a new global id too.
        val attachmentGlobalId  = globalId.takeIf { it.isNotBlank() } ?: Sequence.createGlobalId()
        // The row is always marked SYNCED and COMPLETE with main set to 1, whatever this object's
        // syncStatus holds. Only the listed fields are copied. Name, title, contentType, size and
        // relatedFormDefinitionId are not.
        return Attachment (
            id                          = id,
            globalId                    = attachmentGlobalId,
            serverId                    = serverId,
            relatedId                   = relatedInternalId,
            attributeDefinitionId       = attributeDefinitionId,
            main                        = 1L,
            description                 = description,
            syncStatus                  = AttachmentSyncStatus.SYNCED.getOrdinalValue(),
            authStatus                  = "COMPLETE",
            secondaryRelatedItemId      = secondaryRelatedItemInternalId,
            secondaryRelatedItemType    = secondaryRelatedItemDescription
        )
    }
}
