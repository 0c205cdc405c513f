/*
 * Runs the file query deleteByFolderId on workDatabase for the folder id given at construction.
 */
package com.welvavex.data.repository.documents

class DeleteFilesInFolderAction(
    private val repository: DocumentsRepository,
    private val deleteFolderId: String
) {
    suspend operator fun invoke() {
        repository.workDatabase.fileQueries.deleteByFolderId(deleteFolderId)
    }
}
