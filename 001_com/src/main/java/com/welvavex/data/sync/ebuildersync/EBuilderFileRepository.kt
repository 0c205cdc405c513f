/*
 * Keeps a project's eBuilder folders and files in step with the local work database and file
 * storage, and uploads, downloads, renames and re-describes files through the remote API. The API
 * client is resolved from a key built from the stored organisation and the current credentials.
 * Each operation first checks that the client and the user and project ids exist, and otherwise
 * returns false, null or nothing without error. The folder sync flattens the remote tree and
 * replaces the project's folder and file rows in one transaction, throttled by a timestamp on the
 * application row. Domain item uploads run concurrently and report their new object ids as one
 * comma-separated string.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.MappingOf
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FileUtils
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.ebuilder.api.models.document.FileDetail
import com.welvavex.kmp.ebuilder.api.models.document.Folder
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import io.ktor.client.call.body
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.FindByRelatedInternalIds
import tables.Organisation
import unnamed.FILE_PATH_SEPARATOR

public class EBuilderFileRepository(
    private val dispatcher: CoroutineDispatcher,
    internal val fileDependenciesHelper: FileDependenciesHelperInterface,
    internal val credentialsService: CredentialsServiceInterface,
    internal val documentsRepository: DocumentsRepositoryInterface,
    internal val globalDataRepository: GlobalDataRepositoryInterface
) : EBuilderFileRepositoryInterface, DbClient {
    internal val workDatabase: WorkDatabase by injectDB()
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * The first lambda builds a ServiceMappingKey from organisation url and tenant plus user name
     * and session id, with missing values as empty strings. The second gets a client from Koin
     * whose base URL is the key's URL followed by the REST service path, so a URL "U" gives
     * "U/ws/ebRestAPI.svc/".
     */
    internal val ebuilderApi: EbuilderApiInterface? by MappingOf(
        {
            // runBlocking lets the suspending organisation query run inside this non-suspending
            // lambda, blocking the calling thread until it returns.
            val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
            ServiceMappingKey(
                organisation?.url.orEmpty(),
                organisation?.tenant.orEmpty(), credentialsService.userName.orEmpty(), credentialsService.sessionId.orEmpty())
        }
    ) { serviceMappingKey ->
        get<EbuilderApiInterface> {
            parametersOf(
                ApiConfiguration(baseUrl = "${serviceMappingKey.baseUrl}/ws/ebRestAPI.svc/"),
                credentialsService
            )
        }
    }

    /**
     * Nothing is written unless the project id, root folder id, API client and user id all exist
     * and the hierarchy call succeeds; every early return leaves the stored rows and timestamp
     * unchanged.
     */
    override suspend fun fetchAndStoreFoldersAndFiles(): Unit = withContext(dispatcher) {
        // Check if last update has happened in the last 10 minutes
        val now = Clock.System.now()
        val currentProjectId = credentialsService.projectId
        if (currentProjectId == null) return@withContext
        // executeAsOne throws when no application row exists for the project id.
        val application = configDatabase.applicationQueries.getApplicationsById(currentProjectId).executeAsOne()
        // lastCustomFieldsSync is the timestamp written at the end of the transaction below; a
        // sync finished 9 minutes ago gives inWholeMinutes 9, so the call returns, while one 10
        // minutes ago proceeds.
        application.lastCustomFieldsSync?.let {
            val lastUpdate = Instant.parse(it)
            if (lastUpdate != null) {
                val diff = now - lastUpdate
                if (diff.inWholeMinutes < 10) {
                    return@withContext
                }
            }
        }

        val rootFolderId = credentialsService.projectRootFolderId
        if (rootFolderId == null) return@withContext
        val ebuilderApi = ebuilderApi ?: return@withContext

        val userId = credentialsService.userId
        if (userId == null) return@withContext
        // A failed hierarchy request ends the sync silently, and because the timestamp isn't
        // updated the next call tries again.
        val root = try {
            ebuilderApi.document.getFolderHierarchy(userId, currentProjectId, rootFolderId)
        } catch (e: Exception) {
            return@withContext
        }

        // The folder list starts with the root folder itself, followed by its descendants.
        val (folders, files) = root.getAllSubFoldersAndFiles()

        // Check which files already exist on the file system
        val fileStorage = fileDependenciesHelper.fileStorage
        // Maps each objectId to whether the files directory holds a file named from
        // excludeExtension of the name, a dot and the extension, which is empty when null. If
        // objectIds repeat, the last entry wins.
        val existingFiles = files.associate { f -> f.objectId to fileStorage.doesFileExist("${fileStorage.getFilesDir()}$FILE_PATH_SEPARATOR${f.name.excludeExtension()}.${f.extension.orEmpty()}") }

        // After traversal, add the retrieved folders and files to the database
        workDatabase.folderQueries.transaction {
            // Delete and reinsert happen in one transaction, so an exception midway rolls back the
            // work database rows instead of leaving a partial tree.
            workDatabase.folderQueries.deleteByApplicationId(currentProjectId)
            folders.forEach {
                workDatabase.folderQueries.addFolder(
                    it.folderId,
                    it.projectId,
                    it.name,
                    if (it.canUpload) 1 else 0,
                    it.parentFolderId
                )
            }
            workDatabase.fileQueries.deleteByApplicationId(currentProjectId)
            files.forEach {
                // A file counts as SYNCED only when a local copy was found above; its title keeps
                // the full name when there is no extension, and the modified date is read as UTC.
                workDatabase.fileQueries.addFile(
                    it.extension.orEmpty().convertExtensionToMimeType(),
                    if (existingFiles[it.objectId] == true) AttachmentSyncStatus.SYNCED.ordinalValue else AttachmentSyncStatus.UNSYNCED.ordinalValue,
                    if (it.extension.isNullOrEmpty()) it.name else it.name.excludeExtension(),
                    it.parentFolderId,
                    it.projectId,
                    it.objectId,
                    it.name,
                    it.size,
                    it.extension,
                    AttachmentSyncStatus.SYNCED.ordinal.toLong(),
                    AttachmentSyncStatus.SYNCED.ordinal.toLong(),
                    it.lastModifiedDate.toInstant(TimeZone.UTC).toEpochMilliseconds(),
                    null,
                    it.description
                )
            }
            // Written as the last step of the transaction body, so the throttle timestamp is
            // stored only after every row was inserted.
            configDatabase.applicationQueries.updateLastCustomFieldsSync(now.toString(), currentProjectId)
        }
    }

    /**
     * Returns whatever DownloadFileResponse reports, or false when a precondition is missing or
     * the request throws.
     */
    override suspend fun downloadFile(objectId: String): Boolean {
        return withContext(dispatcher) {
            val userId = credentialsService.userId
            if (userId == null) return@withContext false
            val projectId = credentialsService.projectId
            if (projectId == null) return@withContext false
            val ebuilderApi = ebuilderApi?.download ?: return@withContext false
            // executeAsOne sits outside the try, so a missing local row raises an exception rather
            // than returning false.
            val file = workDatabase.fileQueries.findByGlobalId(objectId).executeAsOne()
            val fileName = "${file.filename}.${file.type}"
            info("Downloading file $fileName")
            return@withContext try {
                ebuilderApi.download(userId, projectId, objectId).execute { httpResponse ->
                    DownloadFileResponse(this@EBuilderFileRepository, fileName, objectId).handle(httpResponse)
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Delegates directly to the documents repository without switching dispatcher.
     */
    override suspend fun changeFileStatus(objectId: String, status: AttachmentSyncStatus) {
        documentsRepository.changeFileStatus(objectId, status)
    }

    /**
     * Returns the File parsed from the response, or null when a precondition is missing, the local
     * bytes can't be read, or the upload throws.
     */
    override suspend fun uploadFile(filePath: String, folderId: String, fileName: String, description: String?): File? {
        return withContext(dispatcher) {
            // Request body that streams the read file bytes
            class StreamContent(private val bytes: ByteArray) : OutgoingContent.ReadChannelContent() {
                override fun readFrom(): ByteReadChannel = ByteReadChannel(bytes)
            }

            val ebuilderApi = ebuilderApi?.upload ?: return@withContext null
            val userId = credentialsService.userId
            if (userId == null) return@withContext null
            val projectId = credentialsService.projectId
            if (projectId == null) return@withContext null
            val fileBytes = fileDependenciesHelper.fileStorage.getFileByteArray(filePath) ?: return@withContext null
            return@withContext try {
                ebuilderApi.upload(userId, projectId, folderId, fileName, description ?: "", StreamContent(fileBytes)).body<File>()
            } catch (e: Exception) {
                errorLog("Failed to upload a file", e)
                null
            }
        }
    }

    /**
     * Each file is downloaded on its own. A failure for one file does not stop the rest.
     */
    override suspend fun fetchWorkflowFiles(files: List<File>) {
        withContext(dispatcher) {
            // Builds the lambda with this repository and invokes it straight away on the
            // repository's dispatcher.
            FetchWorkflowFilesLambda(files, this@EBuilderFileRepository)()
        }
    }

    /**
     * Depth-first pre-order walk: root A with children B (holding C) and D yields folders A, B, C,
     * D, and files collected in that same folder order.
     */
    private fun Folder.getAllSubFoldersAndFiles(): Pair<List<Folder>, List<File>> {
        val subFolders = mutableListOf<Folder>()
        val files = mutableListOf<File>()

        fun traverse(folder: Folder) {
            subFolders.add(folder)
            files.addAll(folder.files)
            folder.childFolders.forEach { traverse(it) }
        }

        traverse(this)
        return subFolders to files
    }

    /**
     * Downloads run one after another; their Boolean results are discarded, and only thrown
     * exceptions are caught per file.
     */
    override suspend fun downloadDomainItemFiles(files: List<String>) {
        coroutineScope {
            if (files.isEmpty()) return@coroutineScope

            files.forEach {
                try {
                    downloadFile(it)
                } catch (_: Exception) {
                    // Intentionally ignored, the remaining files are still downloaded
                }
            }
        }
    }

    override suspend fun uploadDomainItemFiles(internalId: Long, files: List<FindByRelatedInternalIds>, destinationFolderId: String?): String {
        // Throws when no domain item has this internal id, before any upload starts.
        workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOne()
        val ids = coroutineScope {
            files.map {
                // All uploads run concurrently. An entry without a local file or a folder is skipped
                // and yields null.
                async {
                    try {
                        // The folder comes from the entry, then destinationFolderId, then the
                        // project root folder.
                        uploadFile(
                            FileUtils.getFilePathFromDB(it.filename ?: return@async null, fileDependenciesHelper.fileStorage, null, null) ?: return@async null,
                            it.folderId ?: destinationFolderId ?: credentialsService.projectRootFolderId ?: return@async null,
                            it.name,
                            it.description
                        )?.objectId
                    } catch (_: Exception) {
                        // Intentionally ignored, a failed upload yields no id
                        null
                    }
                }
            }.awaitAll()
        }
        // awaitAll keeps input order, so results "a", null, "c" give "a,c", and an empty list
        // gives an empty string.
        return ids.filterNotNull().joinToString(",")
    }

    override suspend fun handleDomainItemFiles(internalId: Long) {
        val allFilesForDomainItem = coroutineScope {
            // The query runs in its own coroutine but is awaited at once, so this step finishes
            // before the filtering below.
            async {
                workDatabase.attachmentQueries.findByRelatedInternalIds(listOf(internalId)).executeAsList()
            }.await()
        }

        // Attachments without an attributeDefinitionId fall into neither list; those without a
        // serverId are pending upload, those with one already exist on eBuilder.
        val filesToUpload = allFilesForDomainItem.filter { it.attributeDefinitionId != null && it.serverId == null }
        val filesFromEBuilder = allFilesForDomainItem.filter { it.attributeDefinitionId != null && it.serverId != null }

        handleDomainItemFilesSync(internalId, filesToUpload, filesFromEBuilder)
    }

    /**
     * Returns true only when the remote rename call completes without throwing.
     */
    override suspend fun renameFile(objectId: String, newName: String): Boolean {
        return withContext(dispatcher) {
            val document = ebuilderApi?.document ?: return@withContext false
            val userId = credentialsService.userId
            if (userId == null) return@withContext false
            val projectId = credentialsService.projectId
            if (projectId == null) return@withContext false

            try {
                document.renameFile(userId, projectId, objectId, newName)
                return@withContext true
            } catch (e: Exception) {
                errorLog("Failed to rename a file", e)
                return@withContext false
            }
        }
    }

    /**
     * The new description is sent wrapped in a FileDetail; true means the call completed without
     * throwing.
     */
    override suspend fun changeFileDescription(objectId: String, newDescription: String): Boolean {
        return withContext(dispatcher) {
            val document = ebuilderApi?.document ?: return@withContext false
            val userId = credentialsService.userId
            if (userId == null) return@withContext false
            val projectId = credentialsService.projectId
            if (projectId == null) return@withContext false

            try {
                document.updateDescription(userId, projectId, objectId, FileDetail(newDescription))
                return@withContext true
            } catch (e: Exception) {
                errorLog("Failed to change description of file", e)
                return@withContext false
            }
        }
    }
}
