/*
 * Holds one immutable file record whose nullable properties may be absent, while globalId, name,
 * downloaded, uploaded and unityNotifiedStatus must always be given.
 */
package tables

/**
 * As a data class, equality, hashCode and copy compare or copy all fourteen constructor
 * properties, not just globalId.
 */
data class File(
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
        val description: String?
)
