/*
 * Models a folder tree, with each folder nesting its subfolders and files.
 */
package com.welvavex.data.model

/**
 * By default a folder has an empty parent id, no upload right and no children.
 */
data class Folder(
    val id: String,
    val name: String,
    val parentFolderId: String = "",
    val canUpload: Boolean = false,
    val subFolders: List<Folder> = listOf(),
    val files: List<File> = listOf()
)
