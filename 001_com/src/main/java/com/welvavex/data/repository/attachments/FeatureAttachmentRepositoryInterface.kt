package com.welvavex.data.repository.attachments

import com.welvavex.data.repository.domainitem.Status
import kotlinx.coroutines.flow.Flow

interface FeatureAttachmentRepositoryInterface: BaseAttachmentRepositoryInterface {
    /**
     * Stores a new feature attachment record that is never auto-downloaded.
     */
    suspend fun addFeatureAttachmentEntry(serverId: Long, featureId: Long, layerName: String,
                                          contentType: String, fileName: String, fileSize: Long)
    fun getFeatureAttachments(featureId: Long): Flow<List<AttachmentDomainModel>>
    /**
     * Updates the stored feature attachment record with this file global id: its attachment row
     * (related item, server id, status) and its file row (name, upload status).
     */
    suspend fun updateFeatureAttachmentEntry(fileGlobalId: String, relatedItemInternalId: Long, serverId: String,
                                             name: String, status: Status, uploaded: AttachmentSyncStatus)
    /**
     * Removes old synced feature attachments.
     */
    suspend fun deleteAttachmentsBeforeLastModifiedDate(dateInMilliseconds: Long)
}
