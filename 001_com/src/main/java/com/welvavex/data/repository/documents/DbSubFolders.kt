package com.welvavex.data.repository.documents

/**
 * Fetches a list of sub-folders from the database based on the parent folder ID.
 *
 * @param folderId The ID of the parent folder.
 * @return A list of sub-folders.
 */
internal fun dbSubFolders(
    repository: DocumentsRepository,
    folderId: String
) = repository.workDatabase.folderQueries.getSubFolders(folderId).executeAsList()
