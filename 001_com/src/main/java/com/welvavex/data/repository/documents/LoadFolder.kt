package com.welvavex.data.repository.documents

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.data.model.Folder
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Loads the folder structure for the given folder ID by combining data from the database and observing for updates.
 * Every combined result is handed to [channel]; errors are logged instead of being rethrown.
 *
 * @param id The ID of the folder to load.
 */
internal suspend fun CoroutineScope.loadFolder(
    repository: DocumentsRepository,
    id: String,
    channel: ProducerScope<Folder>
) {
    try {
        val dbFolder = async {
            repository.workDatabase.folderQueries.getFolder(id)
        }.await().asFlow().mapToOneOrNull(coroutineContext)
        val subFolders = async {
            repository.workDatabase.folderQueries.getSubFolders(id)
        }.await().asFlow().mapToList(coroutineContext)
        // Launched as a child coroutine so observing the folder runs alongside the collection
        // below instead of delaying it.
        launch { repository.observeFolder(id) }
        // combine emits nothing until the files, the sub-folders and the folder row have each
        // emitted once; a missing folder row still arrives as null, so collection does not stall.
        repository.workDatabase.fileQueries.filesInFolder(id)
            .asFlow()
            .mapToList(coroutineContext)
            .combine(
                subFolders,
                combineFilesWithSubFolders
            ).combine(
                dbFolder,
                combineWithDbFolder
            ).collect(collectorFor(channel, repository))
    } catch (e: Exception) {
        errorLog("Error while loading folder", e)
    }
}
