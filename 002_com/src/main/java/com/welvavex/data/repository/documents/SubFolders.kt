/*
 * Lists the folders the sub-folder query returns for the given folder id.
 */
package com.welvavex.data.repository.documents

import tables.Folder

suspend fun DocumentsRepository.subFolders(folderId: String) : List<Folder> =
    workDatabase.folderQueries.getSubFolders(folderId).executeAsList()
