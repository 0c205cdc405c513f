/*
 * Records files as queued attachment rows, uploads them, and rolls them back on failure, keeping
 * each step's inputs in the string map operationParams. populateProperties fills that map, and
 * handleQueued, handleRunning and handleFailure each read it back. Several files travel in the
 * same keys as "|"-joined strings that are matched by position. A file's row is keyed by its file
 * id, or by its file name when it has no id. After a successful upload the key is replaced by the
 * server's object id and the row is marked synced.
 */
package com.welvavex.data.repository.util.operations

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.util.OperationStatus
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.repository.util.excludeExtension
import com.welvavex.data.repository.util.getFileExtension
import com.welvavex.data.sync.ebuildersync.convertExtensionToMimeType
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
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
    private val fileDependenciesHelper: FileDependenciesHelperInterface by inject()

    /**
     * Map keys shared by populateProperties, which writes them, and the three handlers, which read
     * them.
     */
    private val filePathKey = "filePath"
    private val fileNameKey = "fileName"
    private val fileIdKey = "fileId"
    private val folderIdKey = "folderId"
    private val fileSizeKey = "fileSize"
    private val descriptionKey = "description"
    private val multipleFilesKey = "multipleFiles"

    override lateinit var operationParams: Map<String, String>
    /**
     * Resolved from the "SESSION_SCOPE" Koin scope, so that scope must exist whenever a handler
     * touches the database.
     */
    private val workDatabase: WorkDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>() }

    /**
     * Returns without inserting anything when the name, folder, project id or size is missing;
     * only the file id is optional.
     */
    override suspend fun handleQueued(params: Map<String, String>) : Unit = withContext(Dispatchers.IO) {
        val fileName = params[fileNameKey] ?: return@withContext
        val fileIdField = params[fileIdKey]
        val folderIdField = params[folderIdKey] ?: return@withContext
        val projectId = credentialsService.projectId ?: return@withContext
        val fileSizeField = params[fileSizeKey] ?: return@withContext
        val multipleFiles = params[multipleFilesKey]?.toBoolean() ?: false
        val description = params[descriptionKey]

        // Multiple files are packed into single entries, separated by "|"
        if (multipleFiles) {
            // With no ids at all, every row falls back to its file name as key.
            val ids = fileIdField?.split("|")
            val names = fileName.split("|")
            val sizes = fileSizeField.split("|")
            // Mismatched counts queue nothing and raise no error: names "a.pdf|b.png" with sizes
            // "10|20" queue two rows, but with sizes "10" they queue none.
            if(names.size == sizes.size) {
                // getOrNull gives null for names beyond the end of ids, so those rows are keyed by
                // name.
                val combined = names.zip(sizes).mapIndexed { index, (name, size) -> Triple(name,size,ids?.getOrNull(index)) }
                combined.forEach { (name, size, id) ->
                    handleQueuedForFile(id, name, folderIdField, projectId, size, description)
                }
            }
        } else {
            val fileId = fileIdField
            handleQueuedForFile(fileId, fileName, folderIdField, projectId, fileSizeField ,description)
        }
    }

    override suspend fun handleRunning(params: Map<String, String>) : OperationStatus {
        // File size is not needed here; a missing path, name or folder fails at once without
        // touching any row.
        val filePath = params[filePathKey] ?: return OperationStatus.FAILURE
        val fileName = params[fileNameKey] ?: return OperationStatus.FAILURE
        val fileIdField = params[fileIdKey]
        val folderIdField = params[folderIdKey] ?: return OperationStatus.FAILURE
        val description = params[descriptionKey]
        val multipleFiles = params[multipleFilesKey]?.toBoolean() ?: false
        return if (multipleFiles) {
            val names = fileName.split("|")
            val paths = filePath.split("|")
            val ids = fileIdField?.split("|")

            if (names.size == paths.size) {

                // Every file is uploaded concurrently on the Koin-provided dispatcher, and
                // awaitAll waits for all of them.
                val result = withContext(getKoin().get<CoroutineDispatcher>()) {
                    names.mapIndexed { index, name ->
                        async {
                            // Each row is addressed by its id, or by its file name when it has no id.
                            handleRunningForFile(
                                fileId = ids?.getOrNull(index),
                                fileName = name,
                                filePath = paths[index],
                                folderId = folderIdField,
                                description
                            )
                        }
                    }
                }.awaitAll()

                // One failed file fails the whole operation, although the files that succeeded
                // have already been moved and marked synced.
                if (result.all { it == OperationStatus.SUCCESS }) OperationStatus.SUCCESS else OperationStatus.FAILURE

            } else OperationStatus.FAILURE
        } else {
            handleRunningForFile(fileIdField, fileName, filePath, folderIdField, description)
        }
    }


    /**
     * Deletes each local file first and then the rows, using the same id-or-name keys as the other
     * handlers; runBlocking blocks the calling thread until both are done.
     */
    override fun handleFailure(params: Map<String, String>) {
        val fileName = params[fileNameKey] ?: return
        val filePath = params[filePathKey] ?: return
        val multipleFiles = params[multipleFilesKey]?.toBoolean() ?: false
        val names = if (multipleFiles) fileName.split("|") else listOf(fileName)
        val paths = if (multipleFiles) filePath.split("|") else listOf(filePath)
        // The single-file id is wrapped in a list so both cases build the keys the same way.
        val ids = if (multipleFiles) params[fileIdKey]?.split("|") else params[fileIdKey]?.let { listOf(it) }
        runBlocking {
            paths.forEach { fileDependenciesHelper.fileStorage.deleteFile(it) }
            // This removes only rows whose global id still equals their file id, or file name
            // when there is no id.
            workDatabase.fileQueries.deleteByGlobalIds(names.mapIndexed { index, name -> ids?.getOrNull(index) ?: name })
        }
    }

    /**
     * fileId is stored only when it is non-null, so the handlers see it as absent instead of
     * empty. For multiple files, callers pass pipe-joined strings with matching counts.
     */
    fun populateProperties(
        filePath: String,
        fileName: String,
        folderId: String,
        fileSize: String,
        description: String,
        fileId: String? = null,
        multipleFiles: Boolean = false
    ) {
        operationParams = mutableMapOf(
            filePathKey to filePath,
            fileNameKey to fileName,
            folderIdKey to folderId,
            fileSizeKey to fileSize,
            descriptionKey to description,
            multipleFilesKey to multipleFiles.toString()
        ).apply {
            fileId?.let {
                this[fileIdKey] = it
            }
        }
    }

    private suspend fun handleRunningForFile(
        fileId: String?,
        fileName: String,
        filePath: String,
        folderId: String,
        description : String?
    ): OperationStatus {

        // The status is keyed by fileId, or by fileName when there is none, matching the key
        // handleQueuedForFile gave the row.
        return withContext(Dispatchers.IO) {
            workDatabase.fileQueries.updateDownloadedStatus(
                AttachmentSyncStatus.UPLOADING.ordinalValue,
                fileId ?: fileName
            )

            // An upload exception is logged and becomes null, which returns FAILURE and leaves the
            // row marked UPLOADING here.
            val uploadedFile = try {
                dataRepository.uploadFile(filePath, folderId, fileName, description)
            } catch (exception: Exception) {
                info(exception.toString())
                null
            }

            info(uploadedFile.toString())

            uploadedFile ?: return@withContext OperationStatus.FAILURE

            val fileStorage = fileDependenciesHelper.fileStorage

            val myDir = async { fileStorage.getFilesDir() }.await()
            // The target uses the server-returned name, e.g. files dir "/data/files" and name
            // "report.pdf" give "/data/files" + separator + "report.pdf".
            val newPath = myDir + FILE_PATH_SEPARATOR + uploadedFile.name

            async {
                // No move is needed when the file already sits at its final path.
                if (filePath != newPath) fileStorage.moveFile(filePath, newPath)
                // The global id is rewritten before the status update, so that update must look
                // the row up by objectId and not by the old key.
                workDatabase.fileQueries.updateFileGlobalId(uploadedFile.objectId, fileId ?: fileName)
                workDatabase.fileQueries.updateDownloadedStatus(
                    AttachmentSyncStatus.SYNCED.ordinalValue,
                    uploadedFile.objectId
                )
            }.await()

            OperationStatus.SUCCESS
        }
    }

    /**
     * Inserts one row with status QUEUED_FOR_UPLOAD: the MIME type is taken from the extension and
     * the title is the name without it. fileSize must parse as a Long, or toLong throws.
     */
    private suspend fun handleQueuedForFile(
        fileId: String?,
        fileName: String,
        folderId: String,
        projectId: String,
        fileSize:String,
        description: String?
    ) {
        val dispatcher = getKoin().get<CoroutineDispatcher>()
        // withContext waits for its launched child, so the insert has finished before this
        // function returns.
        withContext(dispatcher){
            launch {
                workDatabase.fileQueries.addFile(
                    convertExtensionToMimeType(getFileExtension(fileName).orEmpty()),
                    AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue,
                    excludeExtension(fileName),
                    folderId,
                    projectId,
                    fileId ?: fileName,
                    fileName,
                    fileSize.toLong(),
                    getFileExtension(fileName).orEmpty(),
                    AttachmentSyncStatus.SYNCED.ordinal.toLong(),
                    AttachmentSyncStatus.SYNCED.ordinal.toLong(),
                    Clock.System.now().epochSeconds,
                    null,
                    description
                )
            }
        }
    }
}
