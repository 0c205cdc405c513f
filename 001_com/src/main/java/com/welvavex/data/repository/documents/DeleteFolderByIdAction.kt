/*
 * Runs the folder query deleteFolderById on workDatabase for the folder id given at construction.
 */
package com.welvavex.data.repository.documents

class DeleteFolderByIdAction(
    private val repository: DocumentsRepository,
    private val deleteFolderId: String
) {
    suspend operator fun invoke() {
        repository.workDatabase.folderQueries.deleteFolderById(deleteFolderId)
    }
}
