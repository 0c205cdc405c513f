/*
 * Changes a stored file's description in two phases. When queued, it writes the new description
 * into the local file row looked up by global id. When running, it sends the change to the remote
 * file repository, unless the file is still queued for upload, and maps the Boolean outcome to
 * SUCCESS or FAILURE. Both phases read the "objectId" and "newDescription" keys that
 * populateParameters stores.
 */
package com.welvavex.data.repository.util.operations

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.util.OperationStatus
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.sync.ebuildersync.EBuilderFileRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ChangeFileDescriptionOperation : OperationType, KoinComponent, DbClient {
    private val workDatabase: WorkDatabase by injectDB()
    private val fileRepository: EBuilderFileRepositoryInterface by inject()

    /**
     * Reading this before populateParameters has run throws UninitializedPropertyAccessException.
     */
    override lateinit var operationParams: Map<String, String>

    override suspend fun handleQueued(params: Map<String, String>) {
        // A missing key or an unknown id leaves the database untouched and raises no error.
        params["objectId"]?.let { objectId ->
            params["newDescription"]?.let { newDescription ->
                workDatabase.fileQueries.findByGlobalId(objectId)
                    .executeAsOneOrNull()?.let {
                        // copy replaces only the description, so every other column of the row
                        // keeps its value.
                        workDatabase.fileQueries.updateOrInsert(it.copy(description = newDescription))
                    }
            }
        }
    }

    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        params["objectId"]?.let { objectId ->
            params["newDescription"]?.let { newDescription ->
                val result: Boolean = coroutineScope {
                    async {
                        // An unknown id yields false, which becomes FAILURE.
                        workDatabase.fileQueries.findByGlobalId(objectId).executeAsOneOrNull()?.let {
                            // Files still waiting for upload only need the local change
                            if (it.downloaded != AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue)
                                fileRepository.changeFileDescription(objectId, newDescription)
                            else
                                true
                        } ?: false
                    }.await()
                }
                return if (result) OperationStatus.SUCCESS else OperationStatus.FAILURE
            }
        }
        // Reached only when either key is missing from params.
        return OperationStatus.FAILURE
    }

    fun populateParameters(objectId: String, newDescription: String) {
        operationParams = mapOf("objectId" to objectId, "newDescription" to newDescription)
    }
}
