/*
 * Fetches, as a list, the folder rows that the getSubFolders query returns for the folder id given
 * at construction.
 */
package com.welvavex.data.repository.documents

import tables.Folder

class LoadSubFolders(private val repository: DocumentsRepository, private val deleteFolderId: String) {
    suspend operator fun invoke(): List<Folder> = repository.workDatabase.folderQueries.getSubFolders(deleteFolderId).executeAsList()
}
