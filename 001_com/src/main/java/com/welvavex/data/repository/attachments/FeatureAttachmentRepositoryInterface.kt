package com.welvavex.data.repository.attachments

import kotlinx.coroutines.flow.Flow

interface FeatureAttachmentRepositoryInterface: BaseAttachmentRepositoryInterface {
    /**
     * Stores a new feature attachment record that is never auto-downloaded.
     */
    suspend fun addFeatureAttachmentEntry(serverId: Long, featureId: Long, layerName: String,
                                          contentType: String, fileName: String, fileSize: Long)
    fun getFeatureAttachments(featureId: Long): Flow<List<AttachmentDomainModel>>
    /**
     * Removes old synced feature attachments.
     */
    suspend fun deleteAttachmentsBeforeLastModifiedDate(dateInMilliseconds: Long)
}
