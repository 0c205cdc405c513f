/*
 * Keeps a local database of project folders and files in step with a remote document service and
 * hands them out as model objects. updateDb fetches one folder, recursively removes local
 * subfolders the service no longer lists, then writes the folder, its child folders and its files
 * in one transaction, marking each file synced when a matching file is on disk. Searches look up
 * folders locally while files are searched remotely or locally depending on connectivity. The API
 * client comes from MappingOf with an identity built from organisation, tenant, user name and
 * session id. Converting a file row yields a local path only for synced, queued or uploading
 * files.
 */
package com.welvavex.data.repository.documents

import com.welvavex.data.MappingOf
import com.welvavex.data.model.File as FileModel
import com.welvavex.data.model.Folder as FolderModel
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.sync.ebuildersync.convertExtensionToMimeType
import com.welvavex.data.sync.ebuildersync.excludeExtension
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.storage.FileStorage
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.File
import tables.Folder
import unnamed.FILE_PATH_SEPARATOR

public class DocumentsRepository(
    private val dispatcher: CoroutineDispatcher,
    private val connectivityUtil: ConnectivityUtil,
    private val fileDependenciesHelper: FileDependenciesHelperInterface,
    private val credentialsService: CredentialsServiceInterface,
    internal val globalDataRepository: GlobalDataRepositoryInterface,
) : DocumentsRepositoryInterface, DbClient {

    internal val workDatabase: WorkDatabase by injectDB()

    /**
     * The identity lambda blocks its calling thread with runBlocking while the organisation loads,
     * and each null part of the key becomes an empty string. The constructor lambda appends the
     * service path to the key's base URL and passes the configuration and credentials to Koin.
     */
    private val ebuilderApi: EbuilderApiInterface by MappingOf(
        identity = {
            val organisation = runBlocking { loadOrganisation() }

            ServiceMappingKey(
                organisation?.url ?: "",
                organisation?.tenant ?: "",
                credentialsService.userName ?: "",
                credentialsService.sessionId ?: "",
            )
        },
        constructor = {
            val apiConfig = ApiConfiguration(baseUrl = "${it.baseUrl}/ws/ebRestAPI.svc/")
            val parameters = { parametersOf(apiConfig, credentialsService) }
            get<EbuilderApiInterface>(parameters = parameters)
        },
    )

    init {
        // Connectivity tracking starts as soon as the repository exists; searchDocuments reads
        // isConnected to choose between remote and local file search.
        connectivityUtil.start()
    }

    override suspend fun loadFolder(id: String): Flow<FolderModel> =
        channelFlow {
            // channelFlow lets sendFolder send from the injected dispatcher, which emitting from a
            // plain flow builder in a switched context would not allow.
            withContext(dispatcher) {
                sendFolder(id, this@channelFlow)
            }
        }

    private suspend fun deleteFolder(deleteFolderId: String) {
        withContext(Dispatchers.IO) {
            // Depth first: every child folder is fully removed before this folder's files and
            // record. withContext returns only after all launched deletions finish.
            val childFolders = async { findChildFolders(deleteFolderId) }.await()
            childFolders.forEach { childFolder -> deleteFolder(childFolder.id) }
            val childFiles = async { findChildFiles(deleteFolderId) }.await()
            childFiles.forEach { childFile -> launch { deleteChildFile(childFile) } }
            launch { deleteFolderFiles(deleteFolderId) }
            launch { deleteFolderRecord(deleteFolderId) }
        }
    }

    /**
     * A root folder is its own parent; updateDb relies on this to never delete the root.
     */
    private fun Folder.isRoot(): Boolean {
        return id == parentFolderId
    }

    /**
     * Updates the database so that the folder we pass has everything in it that the file manager web site shows.
     * If there is anything in the database that the web site doesn't show then it will be deleted.
     * @param folderId the id of the folder that we want to update the contents of.
     */
    internal suspend fun updateDb(folderId: String) = withContext(dispatcher) {
        // A missing user, project or API client ends the update silently and leaves the database
        // unchanged.
        val userId = credentialsService.userId ?: return@withContext
        val projectId = credentialsService.projectId ?: return@withContext
        val documents = ebuilderApi?.document ?: return@withContext
        val webFolder = try {
            documents.getFolder(userId, projectId, folderId)
        } catch (ex: Exception) {
            // A failed fetch is logged and the database is left as it was.
            errorLog(ex.message ?: "", ex)
            return@withContext
        }

        // Match folders between folder file manager and the database
        val dbSubFolders = async { findDbSubFolders(folderId) }.await()
        val webChildFolderIds = webFolder.childFolders.map { it.folderId }.toSet()
        // Find local folders for deletion
        val foldersForDeletion = dbSubFolders.filter { it.id !in webChildFolderIds && !it.isRoot() }
        // Delete the records and files
        foldersForDeletion.forEach { folder ->
            deleteFolder(folder.id)
        }

        // Add or update the folder from the web.
        val existingFiles = existingFilesMap(webFolder.files)
        // The parent folder, its child folders and its files are written together, so a failure
        // part way leaves none of them written.
        workDatabase.transaction {
            workDatabase.folderQueries.addFolder(
                webFolder.folderId,
                webFolder.projectId,
                webFolder.name,
                if (webFolder.canUpload) 1L else 0L,
                webFolder.parentFolderId,
            )

            webFolder.childFolders.forEach { folder ->
                workDatabase.folderQueries.addFolder(
                    folder.folderId,
                    folder.projectId,
                    folder.name,
                    if (folder.canUpload) 1L else 0L,
                    folder.parentFolderId,
                )
            }

            webFolder.files.forEach { file ->
                workDatabase.fileQueries.addFile(
                    convertExtensionToMimeType(file.extension ?: ""),
                    existingFiles[file.objectId].let {
                        // The map lookup yields Boolean?, so a missing objectId counts as unsynced
                        // just as false does.
                        if (it == true) AttachmentSyncStatus.SYNCED.ordinalValue
                        else AttachmentSyncStatus.UNSYNCED.ordinalValue
                    },
                    if (!file.extension.isNullOrEmpty()) {
                        // When an extension is present this column gets the name with the
                        // extension stripped; without one the name is stored as is.
                        excludeExtension(file.name)
                    } else {
                        file.name
                    },
                    file.parentFolderId,
                    file.projectId,
                    file.objectId,
                    file.name,
                    file.size,
                    file.extension,
                    AttachmentSyncStatus.SYNCED.ordinal,
                    AttachmentSyncStatus.SYNCED.ordinal,
                    file.lastModifiedDate.toInstant(TimeZone.UTC).toEpochMilliseconds(),
                    null,
                    file.description,
                )
            }
        }
    }

    private suspend fun existingFilesMap(
        files: List<com.welvavex.kmp.ebuilder.api.models.document.File>,
    ): Map<String, Boolean> {
        // associate keeps the last entry when two files share an objectId.
        return files.associate { file ->
            file.objectId to with(fileDependenciesHelper.fileStorage) {
                // The checked path is the files directory, the separator, then the name without
                // its extension, a dot and the extension.
                val modifiedFileName = "${excludeExtension(file.name)}.${file.extension}"
                val filePath = "${getFilesDir()}$FILE_PATH_SEPARATOR${modifiedFileName}"

                doesFileExist(filePath)
            }
        }
    }

    /**
     * Returns null without touching storage when the row has no local path; otherwise the file is
     * deleted only if present and the storage is returned.
     */
    private suspend fun File.deletePhysicalFile(): FileStorage? {
        val path = toModelFile().path ?: return null
        with(fileDependenciesHelper.fileStorage) {
            if (doesFileExist(path)) {
                deleteFile(path)
            }

            return this
        }
    }

    override suspend fun searchDocuments(applicationId: String, searchPattern: String)
            : Pair<List<FileModel>, List<FolderModel>> =
        withContext(dispatcher) {
            // Folders are always searched in the database; the folder and file searches run
            // concurrently and are awaited together.
            val folderResultsFuture = async { searchFolders(applicationId, searchPattern) }

            val fileResultsFuture = if (connectivityUtil.isConnected().value) {
                async { searchRemoteFiles(applicationId, searchPattern) }
            } else {
                async { searchLocalFiles(applicationId, searchPattern) }
            }

            val folders = folderResultsFuture.await().map { it.toModelFolder() }
            val files = fileResultsFuture.await().map { it.toModelFile() }

            // Files come first in the pair and folders second.
            Pair(files, folders)
        }

    /**
     * Only the download status column of the row with this id changes.
     */
    override suspend fun changeFileStatus(fileId: String, status: AttachmentSyncStatus) {
        workDatabase.fileQueries.updateFileDownloadStatus(
            status.ordinalValue,
            fileId,
        )
    }

    override suspend fun getAllDocumentsOfStatus(status: AttachmentSyncStatus)
            : List<FileModel> {
        val projectId = credentialsService.projectId

        // Without a current project the result is an empty list rather than a query.
        return projectId?.let { safeProjectId ->
            workDatabase.fileQueries.findByDownloadStatus(
                safeProjectId,
                status.ordinalValue,
            ).executeAsList().map { it.toModelFile() }
        } ?: emptyList()
    }

    private fun Folder.toModelFolder(): FolderModel {
        // A missing parent becomes an empty string, and a null canUpload is treated as allowed;
        // otherwise any nonzero value means true.
        return FolderModel(id, name, parentFolderId ?: "", canUpload?.let { it != 0L } ?: true)
    }

    private fun File.toModelFile(): FileModel {
        return FileModel(
            globalId,
            filename ?: "",
            size ?: 0L,
            type ?: "",
            AttachmentSyncStatus.from(downloaded),
            contentType ?: "",
            path = if (downloaded == AttachmentSyncStatus.SYNCED.ordinalValue ||
                downloaded == AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue ||
                downloaded == AttachmentSyncStatus.UPLOADING.ordinalValue
            ) {
                "${fileDependenciesHelper.fileStorage.getFilesDir()}$FILE_PATH_SEPARATOR" +
                        "$filename.$type"
            } else {
                null
            },
            description = this.description,
        )
    }
}
