/*
 * Holds one immutable attachment record as plain values, with no behaviour beyond the equals,
 * hashCode, toString, copy and componentN functions Kotlin generates for a data class.
 */
package tables

/**
 * Generated equality and hashing compare every constructor field, so description and description_,
 * and unitynotifiedstatus and unityNotifiedStatus, are stored and compared separately.
 */
data class AttachmentsByRelatedInternalId(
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
