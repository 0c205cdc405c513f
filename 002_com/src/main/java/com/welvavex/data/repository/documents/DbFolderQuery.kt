/*
 * Returns the getFolder query without running it, so loadFolderFlow can observe it as a flow.
 */
package com.welvavex.data.repository.documents

import app.cash.sqldelight.Query
import tables.Folder

suspend fun DocumentsRepository.dbFolderQuery(id: String): Query<Folder> =
    workDatabase.folderQueries.getFolder(id)
