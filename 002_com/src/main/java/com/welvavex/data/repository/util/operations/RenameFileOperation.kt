/*
 * Renames a stored file in two phases. handleQueued applies the rename locally: when the record's
 * status shows a local copy is held, it moves that copy on disk, and it then rewrites the record's
 * filename and displayName in the work database. handleRunning later sends the rename to the file
 * repository and maps the result to SUCCESS or FAILURE. Both phases read objectId and newName from
 * a parameter map, and populateParameters builds that map under the same keys.
 */
package com.welvavex.data.repository.util.operations

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.util.OperationStatus
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.sync.ebuildersync.EBuilderFileRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import unnamed.FILE_PATH_SEPARATOR

class RenameFileOperation : OperationType, KoinComponent, DbClient {
    private val fileRepository: EBuilderFileRepositoryInterface by inject()
    private val fileDependenciesHelper: FileDependenciesHelperInterface by inject()
    private val workDatabase: WorkDatabase by injectDB()

    override lateinit var operationParams: Map<String, String>

    override suspend fun handleQueued(params: Map<String, String>) {
        val objectId = params["objectId"]?: return
        val newName = params["newName"]?: return
        // A name that is empty or contains any path separator ends the call with no change, so the
        // new path cannot leave the files directory; for example "a/b" is ignored.
        if (!isPlainFileName(newName)) return

        coroutineScope {
            async {
                val file = workDatabase.fileQueries.findByGlobalId(objectId).executeAsOneOrNull()?: return@async
                if (
                    file.downloaded == AttachmentSyncStatus.SYNCED.ordinalValue ||
                    file.downloaded == AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue ||
                    file.downloaded == AttachmentSyncStatus.UPLOADING.ordinalValue
                ) {
                    //rename the local copy of the file if it is present
                    val fileStorage = fileDependenciesHelper.fileStorage
                    val directory = fileStorage.getFilesDir()
                    // The type is appended as the extension on both paths, so a record with
                    // filename "plan" and type "pdf" moves from dir/plan.pdf to dir/newName.pdf.
                    val oldPath = directory + FILE_PATH_SEPARATOR + "${file.filename}.${file.type}"
                    val newPath = directory + FILE_PATH_SEPARATOR + "$newName.${file.type}"
                    fileStorage.moveFile(oldPath, newPath)
                }
                // This update runs for every record that is found, whether or not a local file was
                // moved.
                workDatabase.fileQueries.updateOrInsert(
                    file.copy(
                        filename = newName,
                        displayName = "$newName.${file.type}"
                    )
                )
            }.await()
        }
    }

    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        val objectId = params["objectId"]?: return OperationStatus.FAILURE
        val newName = params["newName"]?: return OperationStatus.FAILURE

        val response = coroutineScope {
            async {
                // A missing record gives false, which becomes FAILURE.
                val file = workDatabase.fileQueries.findByGlobalId(objectId).executeAsOneOrNull()?: return@async false
                // A record still queued for upload is not renamed remotely and counts as success;
                // any other status returns the repository's result.
                if(file.downloaded != AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue)
                    return@async fileRepository.renameFile(objectId, newName)
                return@async true
            }.await()
        }

        return if (response) OperationStatus.SUCCESS else OperationStatus.FAILURE
    }

    private fun isPlainFileName(name: String): Boolean =
        name.isNotEmpty() &&
            !name.contains(FILE_PATH_SEPARATOR) &&
            !name.contains('/') &&
            !name.contains('\\')

    /**
     * operationParams is lateinit, so reading it before this call throws.
     */
    fun populateParameters(objectId: String, newName: String) {
        operationParams = mapOf(
            "objectId" to objectId,
            "newName" to newName
        )
    }
}
