/*
 * Holds one attachment record as a value with read-only properties, joining identifiers, file
 * details and separate download and upload sync states.
 */
package com.welvavex.data.repository.attachments

/**
 * As a data class, equality, hashing and copy use all listed properties. Callers may omit the last
 * three, which default to an editable attachment with no secondary related item.
 */
data class AttachmentDomainModel(
    val attachmentId: Long,
    val fileGlobalId: String,
    val serverId: String?,
    val relatedItemInternalId: Long,
    val attributeDefinitionId: String?,
    val active: Long?,
    val description: String?,
    val status: String,
    val contentType: String?,
    val downloaded: AttachmentSyncStatus,
    val filePath: String?,
    val folderId: String?,
    val applicationId: String?,
    val filename: String?,
    val name: String,
    val size: Long?,
    val type: AttachmentType?,
    val unityNotifiedStatus: Long,
    val uploaded: AttachmentSyncStatus,
    val isEditable: Boolean = true,
    val secondaryRelatedItemInternalId: Long? = null,
    val secondaryRelatedItemDescription: String? = null
)
