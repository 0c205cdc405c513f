/*
 * Returns every file row the downloaded-files search query yields for one application and pattern.
 */
package com.welvavex.data.repository.documents

import tables.File

suspend fun DocumentsRepository.searchDownloadedFileResults(applicationId: String, searchPattern: String) : List<File> =
    workDatabase.fileQueries.searchDownloadedFiles(applicationId, searchPattern).executeAsList()
