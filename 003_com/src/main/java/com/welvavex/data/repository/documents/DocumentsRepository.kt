/*
 * Serves document folders and files from the local work database and refreshes them from the
 * remote document API when the device is online. Searches and status queries read only local
 * tables. loadFolder emits the stored folder, then calls updateDb when connected. updateDb fetches
 * the folder, recursively removes local subfolders the server no longer lists (including their
 * files on disk), and upserts the folder, its child folders and its files in one transaction.
 * toModelFile turns rows into model files and gives a local path only for statuses where the file
 * should exist on disk.
 */
package com.welvavex.data.repository.documents

import com.welvavex.data.MappingOf
import com.welvavex.data.model.Folder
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
import org.koin.core.Koin
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.File
import tables.Organisation
import unnamed.FILE_PATH_SEPARATOR

@Suppress("LongParameterList")
class DocumentsRepository(
  private val dispatcher: CoroutineDispatcher,
  private val connectivityUtil: ConnectivityUtil,
  private val fileDependenciesHelper: FileDependenciesHelperInterface,
  private val credentialsService: CredentialsServiceInterface,
  internal val globalDataRepository: GlobalDataRepositoryInterface
) : DocumentsRepositoryInterface, DbClient {
  internal val workDatabase: WorkDatabase by injectDB()

  /**
   * The key combines organisation URL, tenant, user name and session id, with missing values
   * replaced by empty strings. The organisation query runs inside runBlocking, so building the key
   * blocks the calling thread until it finishes. The client is built by Koin with the organisation
   * URL plus the REST service path as its base URL.
   */
  private val ebuilderApi: EbuilderApiInterface? by MappingOf(
    getKey = {
      val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
      ServiceMappingKey(
        organisation?.url.orEmpty(),
        organisation?.tenant.orEmpty(),
        credentialsService.getUserName().orEmpty(),
        credentialsService.getSessionId().orEmpty()
      )
    },
    map = {
      val config = ApiConfiguration("${it.baseUrl}/ws/ebRestAPI.svc/")
      get<EbuilderApiInterface> { parametersOf(config, credentialsService) }
    }
  )

  /**
   * Monitoring starts at construction so that isConnected has a value when searchDocuments and
   * loadFolder read it.
   */
  init {
    connectivityUtil.start()
  }

  @Suppress("LongMethod", "ComplexMethod")
  override suspend fun searchDocuments(
    applicationId: String,
    searchPattern: String
  ): Pair<List<com.welvavex.data.model.File>, List<Folder>> {
    // The folder search and the file search run concurrently, and both are awaited before the
    // result is built. The returned pair holds files first and folders second.
    return withContext(dispatcher) {
      val federal =
        async {
          workDatabase.folderQueries
            .searchFolders(applicationId, searchPattern)
            .executeAsList()
        }
      // Connectivity is read once per call and picks the file query: searchFiles when online,
      // searchDownloadedFiles when offline.
      val filesInfo =
        if (connectivityUtil.isConnected.value) {
          async {
            workDatabase.fileQueries
              .searchFiles(applicationId, searchPattern)
              .executeAsList()
          }
        } else {
          async {
            workDatabase.fileQueries
              .searchDownloadedFiles(applicationId, searchPattern)
              .executeAsList()
          }
        }

      val folders = federal.await().map { toModelFolder(it) }
      val files = filesInfo.await().map { toModelFile(it) }

      Pair(files, folders)
    }
  }

  override suspend fun changeFileStatus(
    fileId: String,
    status: AttachmentSyncStatus
  ) {
    workDatabase.fileQueries.updateFileDownloadStatus(status.ordinalValue, fileId)
  }

  /**
   * Returns an empty list when there is no current project id.
   */
  override suspend fun getAllDocumentsOfStatus(status: AttachmentSyncStatus): List<com.welvavex.data.model.File> =
    credentialsService.getProjectId()?.let {
      workDatabase.fileQueries.findByDownloadStatus(it, status.ordinalValue).executeAsList().map { this.toModelFile(it) }
    } ?: listOf()

  /**
   * Only a stored 0 disables uploads. A null or any other value, such as 1, maps to canUpload =
   * true.
   */
  @Suppress("SameParameterValue")
  internal fun toModelFolder(folder: tables.Folder): Folder =
    Folder(
      id = folder.id,
      name = folder.name,
      parentFolderId = folder.parentFolderId.orEmpty(),
      canUpload = folder.canUpload.let { canUpload -> canUpload == null || canUpload != 0L }
    )

  internal fun toModelFile(file: tables.File): com.welvavex.data.model.File {
    // A path is built only for SYNCED, QUEUED_FOR_UPLOAD and UPLOADING. For example, filename
    // "plan" and type "pdf" become filesDir + separator + "plan.pdf". A null filename or type is
    // written into the template as the text "null". Names that fail isPlainFileName give a null
    // path.
    val downloadPath: String? =
      if (file.downloaded == AttachmentSyncStatus.SYNCED.ordinalValue ||
        file.downloaded == AttachmentSyncStatus.QUEUED_FOR_UPLOAD.ordinalValue ||
        file.downloaded == AttachmentSyncStatus.UPLOADING.ordinalValue
      ) {
        "${file.filename}.${file.type}"
          .takeIf { isPlainFileName(it) }
          ?.let { "${fileDependenciesHelper.fileStorage.getFilesDir()}$FILE_PATH_SEPARATOR$it" }
      } else {
        null
      }

    return com.welvavex.data.model.File(
      id = file.globalId,
      name = file.filename.orEmpty(),
      size = file.size ?: 0L,
      extension = file.type.orEmpty(),
      downloaded = AttachmentSyncStatus.from(file.downloaded),
      contentType = file.contentType.orEmpty(),
      path = downloadPath,
      description = file.description
    )
  }

  /**
   * Emits at most two values: the cached row, then the row reread after updateDb. Nothing is
   * emitted while the folder row is absent. If updateDb returns early, the second emission repeats
   * the cached state.
   */
  override suspend fun loadFolder(id: String): Flow<Folder?> =
    channelFlow {
      withContext(dispatcher) {
        // Emit the locally stored folder first, then refresh it from the server when online
        workDatabase.folderQueries.getFolder(id).executeAsOneOrNull()?.let { send(toModelFolder(it)) }
        if (connectivityUtil.isConnected.value) {
          updateDb(id)
          workDatabase.folderQueries.getFolder(id).executeAsOneOrNull()?.let { send(toModelFolder(it)) }
        }
      }
    }

  /**
   * A root folder is stored with itself as parent, so this check keeps it out of the deletions in
   * updateDb.
   */
  private fun isRoot(folder: tables.Folder): Boolean = folder.id == folder.parentFolderId

  /**
   * Rejects empty names, "." and "..", and any name containing the separator, so a joined path
   * stays directly inside the files directory.
   */
  private fun isPlainFileName(name: String): Boolean =
    name.isNotEmpty() && name != "." && name != ".." && !name.contains(FILE_PATH_SEPARATOR)

  /**
   * Deletion is depth-first: subfolders are removed before this folder's own files and rows.
   * withContext waits for every launched child, so the whole subtree is gone when this returns.
   * The folder row and its file rows are deleted concurrently.
   */
  private suspend fun deleteFolder(deleteFolderId: String) {
    withContext(Dispatchers.IO) {
      val childFolders = async { workDatabase.folderQueries.getSubFolders(deleteFolderId).executeAsList() }
      childFolders.await().forEach {
        deleteFolder(it.id)
      }

      val childFiles = async { workDatabase.fileQueries.filesInFolder(deleteFolderId).executeAsList() }
      childFiles.await().forEach {
        // A disk copy is removed only when toModelFile resolves a path, meaning the status implies
        // a downloaded file.
        launch { deletePhysicalFile(it) }
      }

      launch { workDatabase.folderQueries.deleteFolderById(deleteFolderId) }
      launch { workDatabase.fileQueries.deleteByFolderId(deleteFolderId) }
    }
  }

  internal suspend fun updateDb(folderId: String) {
    withContext(dispatcher) {
      // A missing user id, project id or API client ends the refresh silently without touching the
      // database.
      val userId = credentialsService.getUserId() ?: return@withContext
      val projectId = credentialsService.getProjectId() ?: return@withContext
      val api = ebuilderApi?.document ?: return@withContext

      // A failed fetch is logged and aborts the refresh before any local change.
      val folder =
        try {
          api.getFolder(userId, projectId, folderId)
        } catch (ex: Exception) {
          errorLog(ex.message.orEmpty(), ex)
          return@withContext
        }

      val dbSubFolders: List<tables.Folder> =
        async { workDatabase.folderQueries.getSubFolders(folderId).executeAsList() }.await()
      val apiSubFolderIds = folder.childFolders.map { it.folderId }.toSet()

      // Example: local subfolders {A, B} and server children {A} delete B and everything under it.
      val deletedFolders = dbSubFolders.filter { dbSubfolder -> !apiSubFolderIds.contains(dbSubfolder.id) && !isRoot(dbSubfolder) }
      deletedFolders.forEach {
        deleteFolder(it.id)
      }

      // Disk checks run before the transaction. The map tells whether each server file already
      // exists under the same name that toModelFile builds.
      val availableFiles = folder.files.existingFilesMap()

      // Inserting the folder, its children and its files in one transaction keeps readers from
      // seeing a partial refresh.
      workDatabase.transaction {
        // canUpload is stored as 1 or 0, matching the reading in toModelFolder.
        workDatabase.folderQueries.addFolder(
          id = folder.folderId,
          applicationId = folder.projectId,
          name = folder.name,
          canUpload =
            if (folder.canUpload) {
              1L
            } else {
              0L
            },
          parentFolderId = folder.parentFolderId
        )

        folder.childFolders.forEach { childFolder ->
          workDatabase.folderQueries.addFolder(
            id = childFolder.folderId,
            applicationId = childFolder.projectId,
            name = childFolder.name,
            canUpload =
              if (childFolder.canUpload) {
                1L
              } else {
                0L
              },
            parentFolderId = childFolder.parentFolderId
          )
        }

        // A file already on disk is marked SYNCED; otherwise it starts as UNSYNCED, so a refresh
        // resets the download status of a file whose disk copy is missing. filename drops the
        // extension through excludeExtension only when an extension is present. lastModifiedDate
        // is read as UTC and stored as epoch milliseconds.
        folder.files.forEach { folderFile ->
          workDatabase.fileQueries.addFile(
            contentType = folderFile.extension.orEmpty().convertExtensionToMimeType(),
            downloaded =
              if (availableFiles[folderFile.objectId] == true) {
                AttachmentSyncStatus.SYNCED.ordinalValue
              } else {
                // Initial state as non synced
                AttachmentSyncStatus.UNSYNCED.ordinalValue
              },
            filename =
              if (folderFile.extension.isNullOrEmpty()) {
                folderFile.name
              } else {
                folderFile.name.excludeExtension()
              },
            folderId = folderFile.parentFolderId,
            applicationId = folderFile.projectId,
            globalId = folderFile.objectId,
            name = folderFile.name,
            size = folderFile.size,
            type = folderFile.extension,
            unityNotifiedStatus = AttachmentSyncStatus.SYNCED.ordinalValue,
            uploaded = AttachmentSyncStatus.SYNCED.ordinalValue,
            lastModifiedDate = folderFile.lastModifiedDate.toInstant(TimeZone.Companion.UTC).toEpochMilliseconds(),
            lastDownloadedDate = null,
            description = folderFile.description
          )
        }
      }
    }
  }

  /**
   * Keys are object ids. With duplicate ids, associate keeps the last entry. Names that fail
   * isPlainFileName map to false without a disk check.
   */
  private suspend fun List<com.welvavex.kmp.ebuilder.api.models.document.File>.existingFilesMap(): Map<String, Boolean> =
    associate { file ->
      val fileStorage = fileDependenciesHelper.fileStorage
      val fileName = "${file.name.excludeExtension()}.${file.extension}"
      if (!isPlainFileName(fileName)) {
        file.objectId to false
      } else {
        val filePath =
          "${fileStorage.getFilesDir()}$FILE_PATH_SEPARATOR$fileName"
        file.objectId to fileStorage.doesFileExist(filePath)
      }
    }

  /**
   * Returns the file storage when a path was resolved, or null otherwise. The file is deleted only
   * if it exists at that path.
   */
  internal suspend fun deletePhysicalFile(file: tables.File): FileStorage? =
    toModelFile(file).path?.let {
      fileDependenciesHelper.fileStorage.apply {
        if (doesFileExist(it)) {
          deleteFile(it)
        }
      }
    }

  /**
   * Delegates to the default Koin lookup inherited from DbClient.
   */
  override fun getKoin(): Koin = super.getKoin()
}
