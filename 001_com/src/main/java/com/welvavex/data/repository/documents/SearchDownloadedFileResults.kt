package com.welvavex.data.repository.documents

/**
 * Searches for downloaded files in the database based on the application ID and search pattern.
 *
 * @param appId The application ID to filter the downloaded files.
 * @param searchPattern The search pattern to match downloaded file names.
 * @return A list of downloaded files matching the search criteria.
 */
internal fun searchDownloadedFileResults(
    repository: DocumentsRepository,
    appId: String,
    searchPattern: String
) = repository.workDatabase.fileQueries.searchDownloadedFiles(
    appId,
    searchPattern
).executeAsList()
