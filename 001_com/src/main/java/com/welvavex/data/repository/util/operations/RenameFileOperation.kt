package com.welvavex.data.repository.util.operations

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.util.OperationStatus
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.sync.ebuildersync.EBuilderFileRepositoryInterface
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.File
import unnamed.FILE_PATH_SEPARATOR

class RenameFileOperation : OperationType, KoinComponent, DbClient {

    private val fileRepository by inject<EBuilderFileRepositoryInterface>()
    private val fileDependenciesHelper by inject<FileDependenciesHelperInterface>()
    private val workDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>() }
    override lateinit var operationParams: Map<String, String>

    /**
     * Called when the operation is queued. Renames the local copy of the file, if there is one,
     * and stores the new name in the database.
     */
    override suspend fun handleQueued(params: Map<String, String>) {
        // A missing parameter is skipped silently here, whereas handleRunning reports FAILURE for
        // the same input.
        val objectId = params["objectId"] ?: return
        val newName = params["newName"] ?: return
        // Rejects any name containing a path separator, because newName is joined straight into
        // the target path below. Without this, the moved file could land outside getFilesDir().
        // The db is not touched either.
        if (!isPlainFileName(newName)) return

        coroutineScope {
            async {
                //find the local file by objectId
                val file: File = workDatabase.fileQueries
                    .findByGlobalId(objectId).executeAsOneOrNull() ?: return@async

                //if not downloaded, just publish local change
                if (file.downloaded == AttachmentSyncStatus.SYNCED.ordinalValue ||
                    file.downloaded == AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue ||
                    file.downloaded == AttachmentSyncStatus.UPLOADING.ordinalValue
                ) {
                    val fileStorage = fileDependenciesHelper.fileStorage
                    //if downloaded, rename the local file
                    val filePath: String = fileStorage.getFilesDir()
                    // The extension always comes from file.type, so only the base name changes.
                    // For example, filename "report.pdf" (or "report"), type "pdf" and newName
                    // "final" move "<filesDir>/report.pdf" to "<filesDir>/final.pdf".
                    val oldFilename: String = "${file.filename}".let {
                        if (it.endsWith(".${file.type}")) it else "$it.${file.type}"
                    }
                    val fullPath = filePath + FILE_PATH_SEPARATOR + oldFilename
                    val newFilename: String = newName + "." + file.type
                    val newPath = filePath + FILE_PATH_SEPARATOR + newFilename
                    fileStorage.moveFile(fullPath, newPath)
                }

                //update name in db
                workDatabase.fileQueries.updateOrInsert(
                    file.copy(
                        name = newName,
                        filename = "$newName.${file.type}"
                    )
                )
            }.await()
        }
    }

    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        val objectId = params["objectId"] ?: return OperationStatus.FAILURE
        val newName = params["newName"] ?: return OperationStatus.FAILURE
        if (!isPlainFileName(newName)) return OperationStatus.FAILURE

        val response: Boolean = coroutineScope {
            async {
                //find the local file by objectId
                val file: File = workDatabase.fileQueries
                    .findByGlobalId(objectId).executeAsOneOrNull() ?: return@async false

                //if queued_for_upload, skip
                if (file.downloaded == AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue) {
                    // Counts as success without calling the backend.
                    return@async true
                }

                //send to backend
                return@async fileRepository.renameFile(objectId, newName)
            }.await()
        }

        // FAILURE covers both a missing file row and the backend rename returning false.
        return if (response) OperationStatus.SUCCESS else OperationStatus.FAILURE
    }

    private fun isPlainFileName(name: String): Boolean =
        !name.contains(FILE_PATH_SEPARATOR) && !name.contains('/') && !name.contains('\\')

    /**
     * These keys must match the ones handleQueued and handleRunning read.
     */
    fun populateParameters(objectId: String, newName: String) {
        operationParams = mapOf(
            "objectId" to objectId,
            "newName" to newName
        )
    }
}
