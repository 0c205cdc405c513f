/*
 * Returns every folder row the search query yields for one application and pattern.
 */
package com.welvavex.data.repository.documents

import tables.Folder

suspend fun DocumentsRepository.searchFolderResults(applicationId: String, searchPattern: String) : List<Folder> =
    workDatabase.folderQueries.searchFolders(applicationId, searchPattern).executeAsList()
