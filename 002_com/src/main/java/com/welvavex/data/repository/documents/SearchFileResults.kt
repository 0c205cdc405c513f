/*
 * Returns every file row the search query yields for one application and pattern.
 */
package com.welvavex.data.repository.documents

import tables.File

suspend fun DocumentsRepository.searchFileResults(applicationId: String, searchPattern: String) : List<File> =
    workDatabase.fileQueries.searchFiles(applicationId, searchPattern).executeAsList()
