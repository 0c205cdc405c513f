/*
 * Removes file rows by folder id through the deleteByFolderId query.
 */
package com.welvavex.data.repository.documents

suspend fun DocumentsRepository.deleteFilesInFolder(deleteFolderId: String) {
    workDatabase.fileQueries.deleteByFolderId(deleteFolderId)
}
