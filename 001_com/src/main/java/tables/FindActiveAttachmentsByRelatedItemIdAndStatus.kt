/*
 * Holds one flat, immutable record that pairs attachment fields with file fields, with no
 * behaviour beyond what a Kotlin data class generates.
 */
package tables

/**
 * Equality, hashCode and copy cover every constructor property, so description and description_
 * both count; nullable types mark values that may be absent.
 */
data class FindActiveAttachmentsByRelatedItemIdAndStatus(
        val internalId: Long,
        val fileGlobalId: String,
        val serverId: String?,
        val relatedItemInternalId: Long,
        val attributeDefinitionId: String?,
        val active: Long?,
        val description: String?,
        val status: String,
        val unitynotifiedstatus: Long,
        val secondaryRelatedItemInternalId: Long?,
        val secondaryRelatedItemDescription: String?,
        val contentType: String?,
        val downloaded: Long,
        val filename: String?,
        val folderId: String?,
        val applicationId: String?,
        val globalId: String,
        val name: String,
        val size: Long?,
        val type: String?,
        val unityNotifiedStatus: Long,
        val uploaded: Long,
        val lastModifiedDate: Long?,
        val lastDownloadedDate: Long?,
        val description_: String?
)
