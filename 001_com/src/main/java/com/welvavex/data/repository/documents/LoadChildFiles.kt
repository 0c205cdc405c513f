/*
 * Fetches, as a list, the file rows that the filesInFolder query returns for the folder id given
 * at construction.
 */
package com.welvavex.data.repository.documents

import tables.File

class LoadChildFiles(
    private val repository: DocumentsRepository,
    private val deleteFolderId: String
) {
    suspend operator fun invoke(): List<File> = repository.workDatabase
        .fileQueries
        .filesInFolder(deleteFolderId)
        .executeAsList()
}
