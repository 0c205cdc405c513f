/*
 * Returns the getSubFolders query without running it, so it can be observed, unlike childFolders,
 * which reads once.
 */
package com.welvavex.data.repository.documents

import app.cash.sqldelight.Query
import tables.Folder

suspend fun DocumentsRepository.subFoldersQuery(id: String): Query<Folder> =
    workDatabase.folderQueries.getSubFolders(id)
