// Stands in for the maker's ebuilder API client library (com.welvavex.kmp.ebuilder.api): document models.
package com.welvavex.kmp.ebuilder.api.models.document

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class File(
    val objectId: String = "",
    val name: String = "",
    val extension: String? = null,
    val description: String? = null,
    val size: Long? = null,
    val parentFolderId: String? = null,
    val projectId: String? = null,
    val lastModifiedDate: LocalDateTime = LocalDateTime(1970, 1, 1, 0, 0),
)

@Serializable
data class Folder(
    val folderId: String = "",
    val projectId: String = "",
    val name: String = "",
    val canUpload: Boolean = false,
    val parentFolderId: String? = null,
    val files: List<File> = emptyList(),
    val childFolders: List<Folder> = emptyList(),
)

@Serializable
data class FileDetail(val description: String? = null)
