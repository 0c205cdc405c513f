/*
 * Holds one folder row, which refers to its parent only through the nullable parentFolderId.
 */
package tables

data class Folder(
        val id: String,
        val applicationId: String,
        val name: String,
        val canUpload: Long?,
        val parentFolderId: String?
)
