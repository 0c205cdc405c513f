/*
 * Holds one row of file details together with upload-record fields such as status, serverId and
 * related item ids, as immutable values whose generated equals, hashCode and copy cover every
 * property.
 */
package tables

/**
 * Flag-like columns such as uploaded and downloaded are plain Long values, and
 * description/description_ and the two notified-status properties are kept apart.
 */
data class FindPendingUploadByFile(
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
        val description: String?,
        val internalId: Long,
        val fileGlobalId: String,
        val serverId: String?,
        val relatedItemInternalId: Long,
        val attributeDefinitionId: String?,
        val active: Long?,
        val description_: String?,
        val status: String,
        val unitynotifiedstatus: Long,
        val secondaryRelatedItemInternalId: Long?,
        val secondaryRelatedItemDescription: String?
)
