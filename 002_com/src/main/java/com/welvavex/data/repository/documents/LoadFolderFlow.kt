/*
 * Streams a folder's live state into a producer channel by observing three queries (the folder
 * row, its subfolders and its files) and combining their latest results into one triple on each
 * change. Folder extras load in a parallel child coroutine, and exceptions are logged rather than
 * rethrown.
 */
package com.welvavex.data.repository.documents

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.data.model.Folder
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

suspend fun DocumentsRepository.loadFolderFlow(id: String, channelFlow: ProducerScope<Folder>): Unit = coroutineScope {
    try {
        // Each async is awaited at once, so the queries are built one after another.
        val folderQueryDeferred = async {
            dbFolderQuery(id)
        }
        // mapToOneOrNull emits null while no row matches the id, so the triple's folder may be
        // null.
        val folderFlow = folderQueryDeferred.await()
            .asFlow()
            .mapToOneOrNull(coroutineContext)

        val rawSubFolders = async {
            subFoldersQuery(id)
        }.await()
        val subFolderListFlow = rawSubFolders
            .asFlow()
            .mapToList(coroutineContext)

        launch {
            loadFolderExtras(id)
        }

        // Files and subfolders are paired first, then joined with the folder row
        workDatabase.fileQueries.filesInFolder(id).asFlow().mapToList(coroutineContext)
            .combine(subFolderListFlow, ::pairFilesAndFolders)
            .combine(folderFlow, ::attachDbFolder)
            .collect(FolderCollector(channelFlow, this@loadFolderFlow))

    } catch (e: Exception) {
        errorLog("Error while loading folder", e)
    }
}
