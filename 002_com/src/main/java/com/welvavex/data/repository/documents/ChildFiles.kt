/*
 * Runs the filesInFolder query once for a folder id and returns its rows.
 */
package com.welvavex.data.repository.documents

import tables.File

suspend fun DocumentsRepository.childFiles(deleteFolderId: String): List<File> =
    workDatabase.fileQueries.filesInFolder(deleteFolderId).executeAsList()
