/*
 * Removes one folder row by id through the deleteFolderById query.
 */
package com.welvavex.data.repository.documents

suspend fun DocumentsRepository.deleteFolderRecord(deleteFolderId: String) {
    workDatabase.folderQueries.deleteFolderById(deleteFolderId)
}
