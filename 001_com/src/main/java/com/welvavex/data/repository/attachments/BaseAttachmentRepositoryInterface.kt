/*
 * Declares the operations an attachment store must offer: lookups of attachment rows and domain
 * models by related item id, plus inserts, deletions and status updates. Queries that return lists
 * give a Flow, while single lookups and writes are plain calls.
 */
package com.welvavex.data.repository.attachments

import kotlinx.coroutines.flow.Flow
import tables.Attachment
import tables.File

interface BaseAttachmentRepositoryInterface {
    /**
     * The nullable return covers an internal id that matches no attachment.
     */
    fun findAttachmentByInternalId(internalId: Long): Attachment?
    fun findActiveAttachmentsByRelatedItemIdAndAttributeDefinitionId(
        domainItemInternalId: Long,
        attributeDefinitionId: String
    ): AttachmentDomainModel?

    fun findAttachmentsByRelatedInternalIdAndActive(
        relatedInternalId: Long,
        active: Long = 1L
    ): Flow<List<AttachmentDomainModel>>

    fun findLocalGisAttachmentsByRelatedItemId(relatedInternalId: Long, serverId: String): Flow<List<AttachmentDomainModel>>

    /**
     * Each map entry pairs an attachment row with its file row, so the same attachment key cannot
     * carry two files in one call.
     */
    fun insertAttachmentMetaData(tableAttachmentsToFile: Map<Attachment, File>)

    fun removeAttachmentAndFileEntries(attachments: List<AttachmentDomainModel>)

    fun deleteLocalGISAttachmentsAndFilesByInternalId(relatedInternalId: Long, serverId: String)

    fun deleteLocalGISAttachmentsAndFilesByStatus(serverId: String, attachmentStatus: String)

    fun findUpdatedGisAttachmentsByRelatedItemId(
        relatedInternalId: Long,
        defaultAttachmentId: String,
    ): Flow<List<AttachmentDomainModel>>

    fun updateAttachmentStatusByServerIds(serverIds: List<String>, status: String)

}
