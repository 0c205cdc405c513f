/*
 * Moves one file through its download statuses. When queued, an unsynced file is marked queued for
 * download; when running, it is marked downloading and the repository's download result becomes
 * success or failure; on failure its status is reset to unsynced. Each handler takes the file id
 * from the "objectId" parameter.
 */
package com.welvavex.data.repository.util.operations

import androidx.compose.runtime.internal.StabilityInferred

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.util.OperationStatus
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@StabilityInferred(parameters = 0)
class FileDownloadOperation : OperationType, KoinComponent, DbClient {

    private val dataRepository: EbuilderDataRepositoryInterface by inject()

    // The work database lives in the session scope, not the root scope.
    private val workDatabase: WorkDatabase by Computed {
        val scope = getKoin().getScope("SESSION_SCOPE")
        scope.get<WorkDatabase>()
    }

    private val objectIdKey = "objectId"

    override lateinit var operationParams: Map<String, String>

    override suspend fun handleQueued(params: Map<String, String>) {

        // Without an id, queuing does nothing.
        val fileId = params[objectIdKey] ?: return
        // executeAsOne throws unless exactly one row matches the id.
        val file = workDatabase.fileQueries.findByGlobalId(fileId).executeAsOne()
        // Only unsynced files are queued, so a file already queued, downloading or downloaded
        // keeps its status.
        if (file.downloaded == AttachmentSyncStatus.UNSYNCED.ordinalValue) {
            dataRepository.changeFileStatus(fileId, AttachmentSyncStatus.QUEUED_FOR_DOWNLOAD)
        }

    }

    override suspend fun handleRunning(params: Map<String, String>): OperationStatus = withContext(Dispatchers.IO) {
        // A missing id is reported as a failed run.
        val fileId = params[objectIdKey] ?: return@withContext OperationStatus.FAILURE
        dataRepository.changeFileStatus(fileId, AttachmentSyncStatus.DOWNLOADING)
        val result = dataRepository.downloadFile(fileId)

        if (result) OperationStatus.SUCCESS else OperationStatus.FAILURE
    }

    override fun handleFailure(params: Map<String, String>) {
        val fileId = params[objectIdKey] ?: return
        // This handler is not suspending, so the reset runs in a new coroutine the caller does not
        // wait for.
        CoroutineScope(Dispatchers.IO).launch {
            dataRepository.changeFileStatus(fileId, AttachmentSyncStatus.UNSYNCED)
        }
    }

}
