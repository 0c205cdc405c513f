package com.welvavex.data.repository.documents

/**
 * Searches for folders in the database based on the application ID and search pattern.
 *
 * @param appId The application ID to filter the folders.
 * @param searchPattern The search pattern to match folder names.
 * @return A list of folders matching the search criteria.
 */
internal fun searchFolderResults(
    repository: DocumentsRepository,
    appId: String,
    searchPattern: String
) = repository.workDatabase.folderQueries.searchFolders(
    appId,
    searchPattern
).executeAsList()
