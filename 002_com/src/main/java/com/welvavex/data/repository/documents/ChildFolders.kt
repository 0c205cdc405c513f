/*
 * Runs the getSubFolders query once for a folder id and returns its rows as a list.
 */
package com.welvavex.data.repository.documents

import tables.Folder

suspend fun DocumentsRepository.childFolders(deleteFolderId: String): List<Folder> =
    workDatabase.folderQueries.getSubFolders(deleteFolderId).executeAsList()
