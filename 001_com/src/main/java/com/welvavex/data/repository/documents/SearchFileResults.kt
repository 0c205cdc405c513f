package com.welvavex.data.repository.documents

/**
 * Searches for files in the database based on the application ID and search pattern.
 *
 * @param appId The application ID to filter the files.
 * @param searchPattern The search pattern to match file names.
 * @return A list of files matching the search criteria.
 */
internal fun searchFileResults(
    repository: DocumentsRepository,
    appId: String,
    searchPattern: String
) = repository.workDatabase.fileQueries.searchFiles(
    appId,
    searchPattern
).executeAsList()
