/*
 * Queues, uploads and rolls back file uploads, driven entirely by a string map of parameters.
 * populateProperties builds that map. handleQueued inserts one row per file with status
 * QUEUED_FOR_UPLOAD. handleRunning uploads each file through the data repository, moves it into
 * the files directory and marks its row synced under the server object id. handleFailure deletes
 * the local files and their rows. Several files share the same keys as "|"-separated values
 * matched by index, and every row is keyed by the file id, or by the file name when no id is
 * present.
 */
package com.welvavex.data.repository.util.operations

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.util.OperationStatus
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import unnamed.FILE_PATH_SEPARATOR

class FileUploadOperation : OperationType, KoinComponent, DbClient {
    private val dataRepository: EbuilderDataRepositoryInterface by inject()
    private val credentialsService: CredentialsServiceInterface by inject()
    private val fileDependenciesHelper by inject<FileDependenciesHelperInterface>()
    /**
     * Keys for operationParams, shared by populateProperties and the three handlers, which read
     * the map they are given.
     */
    private val filePathKey = "filePath"
    private val fileNameKey = "fileName"
    private val fileIdKey = "fileId"
    private val folderIdKey = "folderId"
    private val fileSizeKey = "fileSize"
    private val descriptionKey = "description"
    private val multipleFilesKey = "multipleFiles"

    /**
     * Assigned only by populateProperties; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var operationParams: Map<String, String>

    private val workDatabase: WorkDatabase by injectDB()


    override suspend fun handleQueued(params: Map<String, String>) {
        withContext(Dispatchers.IO) {
            // A missing name, folder, project id or size returns without inserting anything and
            // without signalling an error.
            val fileName = params[fileNameKey] ?: return@withContext
            val fileId = params[fileIdKey]
            val folderId = params[folderIdKey] ?: return@withContext
            val projectId = credentialsService.projectId ?: return@withContext
            val fileSize = params[fileSizeKey] ?: return@withContext
            // toBoolean is true only for "true" in any case; any other value, or no value, means a
            // single file.
            val multipleFiles = params[multipleFilesKey]?.toBoolean() ?: false
            val description = params[descriptionKey]
            if (multipleFiles) {
                // Multiple files are passed as "|"-separated values
                val fileIds = fileId?.split("|")
                val names = fileName.split("|")
                val sizes = fileSize.split("|")
                // Mismatched counts queue nothing. A shorter id list is allowed: names
                // "a.jpg|b.pdf", sizes "10|20" and id "x" give (a.jpg, 10, x) and (b.pdf, 20,
                // null), so the second row is keyed "b.pdf".
                if (names.size != sizes.size) return@withContext
                names.zip(sizes)
                    .mapIndexed { index, (name, size) -> Triple(name, size, fileIds?.getOrNull(index)) }
                    .forEach { (fileNameSingle, fileSizeSingle, fileIdSingle) ->
                        handleQueuedForFile(
                            fileIdSingle, fileNameSingle, folderId, projectId, fileSizeSingle, description
                        )
                    }
                return@withContext
            }
            handleQueuedForFile(fileId, fileName, folderId, projectId, fileSize, description)
        }
    }

    private suspend fun handleQueuedForFile(
        fileId: String?,
        fileName: String,
        folderId: String,
        projectId: String,
        fileSize: String,
        description: String?,
    ) {
        // The launched coroutine is a child of this withContext scope, so the call returns only
        // after the insert has finished.
        withContext(koin.scopeRegistry.rootScope.get<CoroutineDispatcher>()) {
            launch {
                // The MIME type and extension fall back to "" when the name has none. The stored
                // name drops its extension, and the global id is fileId or else fileName. A size
                // that is not numeric throws NumberFormatException from toLong.
                workDatabase.fileQueries.addFile(
                    convertExtensionToMimeType(getFileExtension(fileName) ?: ""),
                    AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue,
                    excludeExtension(fileName),
                    folderId,
                    projectId,
                    fileId ?: fileName,
                    fileName,
                    fileSize.toLong(),
                    getFileExtension(fileName) ?: "",
                    AttachmentSyncStatus.SYNCED.ordinal,
                    AttachmentSyncStatus.SYNCED.ordinal,
                    Clock.System.now().epochSeconds,
                    null,
                    description
                )
            }
        }
    }

    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        // The file size is not needed here; only the path, name and folder are required.
        val filePath = params[filePathKey] ?: return OperationStatus.FAILURE
        val fileName = params[fileNameKey] ?: return OperationStatus.FAILURE
        val fileId = params[fileIdKey]
        val folderId = params[folderIdKey] ?: return OperationStatus.FAILURE
        val description = params[descriptionKey]
        val multipleFiles = params[multipleFilesKey]?.toBoolean() ?: false
        if (multipleFiles) {
            val fileNames = fileName.split("|")
            val filePaths = filePath.split("|")
            // A count mismatch fails before any upload starts; the id list is not checked against
            // the names.
            if (fileNames.size != filePaths.size) return OperationStatus.FAILURE
            val fileIds = fileId?.split("|")
            val result: List<OperationStatus> = withContext(koin.scopeRegistry.rootScope.get<CoroutineDispatcher>()) {
                // A missing id at an index is passed as null, so that row is found by file name.
                // Uploads run concurrently on the injected dispatcher.
                fileNames.mapIndexed { index, name ->
                    async {
                        handleRunningForFile(fileIds?.getOrNull(index), name, filePaths[index], folderId, description)
                    }
                }
            }.awaitAll()
            // One failed file makes the whole operation FAILURE, although rows for files that
            // uploaded are already marked synced.
            return if (result.all { it == OperationStatus.SUCCESS }) OperationStatus.SUCCESS else OperationStatus.FAILURE
        }
        return handleRunningForFile(fileId, fileName, filePath, folderId, description)
    }

    private suspend fun handleRunningForFile(
        fileId: String?,
        fileName: String,
        filePath: String,
        folderId: String,
        description: String?,
    ): OperationStatus = withContext(Dispatchers.IO) {
        // Uses the same id-or-name key that handleQueued inserted, so the row is found before its
        // id changes below.
        workDatabase.fileQueries.updateDownloadedStatus(AttachmentSyncStatus.UPLOADING.ordinalValue, fileId ?: fileName)
        // Any exception is logged and becomes null, which returns FAILURE and leaves the row in
        // UPLOADING status.
        val file = try {
            dataRepository.uploadFile(
                filePath = filePath, folderId = folderId, fileName = fileName, description = description
            )
        } catch (exception: Exception) {
            info(exception.toString())
            null
        }

        info(file.toString())
        file ?: return@withContext OperationStatus.FAILURE
        val fileStorage = fileDependenciesHelper.fileStorage
        // Starting async and awaiting it at once runs the call in sequence; it does not overlap
        // with other steps.
        val directory = async { fileStorage.getFilesDir() }.await()
        // The destination uses the name returned by the server, which may differ from the local
        // fileName.
        val uploadItemPath = "$directory$FILE_PATH_SEPARATOR${file.name}"
        async {
            // The move is skipped when the file already sits at the destination.
            if (filePath != uploadItemPath) fileStorage.moveFile(filePath, uploadItemPath)
            // Re-keys the row from fileId or fileName to the server object id; the status update
            // next must follow it, because it looks the row up by objectId.
            workDatabase.fileQueries.updateFileGlobalId(file.objectId, globalId = fileId ?: fileName)
            workDatabase.fileQueries.updateDownloadedStatus(AttachmentSyncStatus.SYNCED.ordinalValue, file.objectId)
        }.await()

        OperationStatus.SUCCESS
    }

    fun populateProperties(
        filePath: String,
        fileName: String,
        folderId: String,
        fileSize: String,
        description: String,
        fileId: String? = null,
        multipleFiles: Boolean = false,
    ) {
        // A mutable map is needed so the cast below can add the file id.
        operationParams = mutableMapOf(
            filePathKey to filePath,
            fileNameKey to fileName,
            folderIdKey to folderId,
            fileSizeKey to fileSize,
            descriptionKey to description,
            multipleFilesKey to multipleFiles.toString()
        )
        // With no id, the key is absent, and every handler falls back to the file name.
        fileId?.let { (operationParams as MutableMap).put(fileIdKey, fileId) }
    }

    override fun handleFailure(params: Map<String, String>) {
        val fileName = params[fileNameKey] ?: return
        val filePath = params[filePathKey] ?: return
        val multipleFiles = params[multipleFilesKey]?.toBoolean() ?: false
        // Only the multiple-file case splits, so a single name or path that contains "|" stays
        // whole.
        val paths = if (multipleFiles) filePath.split("|") else listOf(filePath)
        val names = if (multipleFiles) fileName.split("|") else listOf(fileName)
        // For a single file this can be listOf(null), in which case the name is used as the key.
        val ids = if (multipleFiles) params[fileIdKey]?.split("|") else listOf(params[fileIdKey])
        // Blocks the calling thread until the local files and their rows are deleted.
        runBlocking {
            paths.forEach { fileDependenciesHelper.fileStorage.deleteFile(it) }
            // Rows are deleted by the same id-or-name key used when queueing, matched by index
            // with the names.
            workDatabase.fileQueries.deleteByGlobalIds(names.mapIndexed { index, name -> ids?.getOrNull(index) ?: name })
        }
    }
}
