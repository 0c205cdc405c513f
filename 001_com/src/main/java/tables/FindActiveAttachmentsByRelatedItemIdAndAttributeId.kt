/*
 * Flat immutable record that carries one attachment's columns, then the columns of its file, side
 * by side in a single row; nullable fields may be absent, and the file's description and notified
 * status get their own separately named fields.
 */
package tables

/**
 * Keeps the naming rule quiet about parameters such as description_ and unitynotifiedstatus.
 */
@Suppress("ConstructorParameterNaming")
data class FindActiveAttachmentsByRelatedItemIdAndAttributeId(
    /**
     * Attachments defaults
     */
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

    /**
     * File defaults
     */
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
