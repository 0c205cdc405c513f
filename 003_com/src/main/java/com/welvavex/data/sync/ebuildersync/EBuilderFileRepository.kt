/*
 * Connects the local work database's file records with the remote document service. It downloads,
 * uploads, renames and re-describes files, and syncs the attachments of domain items. The remote
 * API handle comes from MappingOf, which builds a key from the organisation and credentials. Each
 * remote operation stops early with false or a failed Result when that handle, the user id or the
 * project id is null. A domain item's pending files go through uploadFile one by one; each success
 * rewrites the values JSON entry, moves the local file to the server name, and updates file and
 * attachment rows in one transaction.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.MappingOf
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FileUtils
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.data.repository.util.SnackbarState
import com.welvavex.data.repository.util.SnackbarType
import com.welvavex.data.repository.util.SnackbarUtil
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.ebuilder.api.models.document.FileDetail
import com.welvavex.kmp.ebuilder.api.models.document.Folder
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import io.ktor.client.call.body
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.FindByRelatedInternalIds
import unnamed.FILE_PATH_SEPARATOR

/**
 * Combines injected credentials, file storage and repositories with two databases that are
 * resolved through DbClient's injectDB delegate.
 */
class EBuilderFileRepository(
    private val dispatcher: CoroutineDispatcher,
    private val fileDependenciesHelper: FileDependenciesHelperInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val documentsRepository: DocumentsRepositoryInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val snackbarUtil: SnackbarUtil
) : EBuilderFileRepositoryInterface, DbClient{

    /**
     * Holds the file, domain item and attachment tables that every sync method below reads and
     * updates.
     */
    private val workDatabase: WorkDatabase by injectDB()

    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Nullable API holder: callers use ?. on it and treat null as an immediate failure.
     */
    private val ebuilderApi by MappingOf(
        mapping = {
            val organisation = runBlocking { fetchOrganisation() }
            ServiceMappingKey(
                baseUrl = GlobalState.AUTOMATION_CONSTRUCT_URL ?: organisation?.url.orEmpty(),
                tenant = organisation?.tenant.orEmpty(),
                username = credentialsService.userName.orEmpty(),
                sessionId = credentialsService.sessionId.orEmpty()
            )
        },
        builder = { eBuilderService ->
            val apiConfiguration = ApiConfiguration(baseUrl = eBuilderService.baseUrl + "/ws/ebRestAPI.svc/")
            get<EbuilderApiInterface> { parametersOf(apiConfiguration, credentialsService) }
        }
    )

    /**
     * Returns the Boolean produced by the response handler, or false when ids or the download API
     * are missing or the call throws.
     */
    override suspend fun downloadFile(objectId: String): Boolean = withContext(dispatcher) {
        val userId = credentialsService.userId ?: return@withContext false
        val projectId = credentialsService.projectId ?: return@withContext false
        val documentsApi = ebuilderApi?.download ?: return@withContext false
        // Precondition: exactly one file row must have this global id; executeAsOne sits outside
        // the try, so a missing row throws instead of returning false.
        val fileToDownload = workDatabase.fileQueries
            .findByGlobalId(objectId)
            .executeAsOne()
        // Builds the local name from the stored name and extension; for example, filename "report"
        // with type "pdf" gives "report.pdf".
        val fileName = fileToDownload.filename + "." + fileToDownload.type
        info("Downloading file $fileName")
        try {
            documentsApi.download(
                accountId = userId,
                projectId = projectId,
                dmsObjectId = objectId
            ).execute(
                downloadFileResponse(
                    fileName = fileName,
                    globalId = objectId
                )
            )
        } catch (e: Exception) {
            // Any exception from the request or the handler is reported as false, without logging.
            false
        }
    }

    override suspend fun changeFileStatus(objectId: String, status: AttachmentSyncStatus) {
        documentsRepository.changeFileStatus(objectId, status)
    }

    /**
     * Accepts only a single path segment: null, empty, "." and ".." are rejected, as is any name
     * that contains a slash, backslash, NUL or FILE_PATH_SEPARATOR. For example, "a.pdf" passes
     * and "../a.pdf" does not.
     */
    private fun isPlainFileName(name: String?): Boolean =
        name != null && name.isNotEmpty() && name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && !name.contains('\u0000') &&
            !name.contains(FILE_PATH_SEPARATOR)

    /**
     * Maps each outcome to a Result: missing API or ids, an unreadable file, a thrown call, an
     * unsuccessful response, a non-OK status or an unparsable body all give
     * DocumentUploadFailedException. A null body or an Accepted status gives
     * DocumentAlreadyExistsException, and only OK with a decodable body gives the File.
     */
    override suspend fun uploadFile(
        filePath: String,
        folderId: String,
        fileName: String,
        description: String?
    ): Result<File> = withContext(dispatcher) {
        val documentApi = ebuilderApi?.upload ?: return@withContext Result.failure(DocumentUploadFailedException())
        val userId = credentialsService.userId ?: return@withContext Result.failure(DocumentUploadFailedException())
        val projectId = credentialsService.projectId ?: return@withContext Result.failure(DocumentUploadFailedException())
        val fileBytes = try {
            // Reads the whole file into memory before the request starts.
            fileDependenciesHelper.fileStorage.getFileByteArray(filePath)
        } catch (e: Exception) {
            errorLog("Failed to create byte array of a file", e)
            return@withContext Result.failure(DocumentUploadFailedException())
        }
        val uploadResponse = try {
            // Still wrapped in try/catch because exceptions thrown through tryCallApi must also
            // become a failed Result.
            tryCallApi {
                documentApi.upload(
                    accountId = userId,
                    projectId = projectId,
                    folderId = folderId,
                    fileName = fileName,
                    fileDetails = FileDetail(description = description),
                    fileForUpload = fileBytes
                )
            }
        } catch (e: Exception) {
            errorLog("Failed to upload a file", e)
            return@withContext Result.failure(DocumentUploadFailedException())
        }
        if (!uploadResponse.isSuccessful) {
            return@withContext Result.failure(DocumentUploadFailedException())
        }
        // A successful call without a response body is treated as a duplicate, not a generic
        // failure.
        val responseBody = uploadResponse.responseBody ?: return@withContext Result.failure(DocumentAlreadyExistsException())
        when (responseBody.status) {
            HttpStatusCode.OK -> {}
            // Accepted (202) means the server already holds this document.
            HttpStatusCode.Accepted -> return@withContext Result.failure(DocumentAlreadyExistsException())
            else -> return@withContext Result.failure(DocumentUploadFailedException())
        }
        return@withContext try {
            // Reads the body as text and decodes it with the class's json instance into the File
            // model.
            val responseDto = json.decodeFromString(File.serializer(), responseBody.body<String>())
            Result.success(responseDto)
        } catch (e: Exception) {
            errorLog("Failed to upload a file", e)
            Result.failure(DocumentUploadFailedException())
        }
    }

    override suspend fun fetchWorkflowFiles(files: List<File>) {
        // Runs the content fetch on the injected dispatcher, not on the caller's context.
        withContext(dispatcher) {
            fetchWorkflowFilesContent(files)
        }
    }

    /**
     * Retrieves all subfolders and files recursively from the given parent folder.
     * The subfolders are returned in a flattened list. The files are returned in a separate list.
     *
     * @param parentFolder The parent folder to start from. This folder itself is included in the resulting folders.
     * @return A pair of lists: the first list contains all subfolders, the second list contains all files.
     */
    private fun getAllSubFoldersAndFiles(parentFolder: Folder): Pair<List<Folder>, List<File>> {
        // Walks the folders depth-first, adding each folder before its children; for example, root
        // with children A (which holds A1) and B gives the folders [root, A, A1, B].
        val resultingFolders = mutableListOf<Folder>()
        val resultingFiles = mutableListOf<File>()

        fun traverse(
            foldersList: MutableList<Folder>,
            filesList: MutableList<File>,
            currentFolder: Folder
        ) {
            foldersList.add(currentFolder)
            filesList.addAll(currentFolder.files)

            // Recursively call this function for each child folder.
            for (childFolder in currentFolder.childFolders) {
                traverse(foldersList, filesList, childFolder)
            }
        }

        // Use a recursive helper function to traverse the folder hierarchy.
        traverse(resultingFolders, resultingFiles, parentFolder)

        return Pair(resultingFolders, resultingFiles)
    }

    override suspend fun downloadDomainItemFiles(files: List<String>) {
        // Unlike fetchWorkflowFiles, this does not switch dispatcher; it only opens a child scope.
        coroutineScope {
            downloadDomainItemFilesContent(files)
        }
    }

    /**
     * Returns "" if the domain item is not found. Otherwise it returns the new object ids of the
     * uploaded files joined by commas; for example, if the second of three uploads fails, the
     * result is "id1,id3". map runs each upload in turn.
     */
    override suspend fun uploadDomainItemFiles(internalId: Long, files: List<FindByRelatedInternalIds>, destinationFolderId: String?): String {
        val domainItem = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull() ?: return ""
        val uploadedFileIds: List<String?> = coroutineScope {
            files.map { file ->
                var result: String? = null
                // we can't upload files which do not exist on the device
                FileUtils.getFilePathFromDB(
                    file.filename.orEmpty(),
                    fileDependenciesHelper.fileStorage,
                    null,
                    null
                )?.let { filePath ->
                    val folderId: String = file.folderId ?: destinationFolderId ?: credentialsService.projectRootFolderId ?: return@let
                    // Backslashes are removed from both the path and the stored value so that the
                    // containment test ignores them.
                    val filePathEscaped = filePath.replace("\\", "")
                    // Matches values whose text splits on "|" into exactly three parts, with the
                    // middle part containing the path; for example, a|/files/x.jpg|b matches
                    // /files/x.jpg.
                    val existingFileEntryInValuesMap = domainItem.values_json?.valuesMap?.filter {
                        it.value != null && it.value.toString().split("|").let {
                            if (it.size != 3) return@filter false
                            it[1].replace("\\", "")
                                .contains(filePathEscaped)
                        }
                    }
                    // Upload file
                    val response = uploadFile(filePath, folderId, file.name, file.description)
                    // On failure, shows the exception message as an error snackbar and skips the
                    // rest of this file's steps.
                    val uploadedFile = response.getOrElse { exception ->
                        snackbarUtil.showSnackbar(
                            SnackbarState(
                                true,
                                message = exception.message,
                                type = SnackbarType.ERROR
                            )
                        )
                        return@let
                    }
                    result = uploadedFile.objectId
                    // update value in JSON map
                    if (!existingFileEntryInValuesMap.isNullOrEmpty()) {
                        // Only the first matching key is replaced, with "objectId|name" such as
                        // "A1|photo.jpg"; having two parts, that value no longer matches the
                        // three-part filter.
                        domainItem.values_json?.valuesMap?.let {
                            it[existingFileEntryInValuesMap.keys.firstOrNull()] = JsonPrimitive(
                                "${uploadedFile.objectId}|${uploadedFile.name}"
                            )
                        }
                        // Persists the rewritten values immediately; the transaction below writes
                        // the domain item again.
                        workDatabase.domainItemQueries.updateValuesJsonByInternalId(domainItem.values_json, domainItem.internalid)
                    }
                    // rename the file on the device
                    if (isPlainFileName(uploadedFile.name)) {
                        fileDependenciesHelper.fileStorage.apply {
                            val newFilePath = getFilesDir() + FILE_PATH_SEPARATOR + uploadedFile.name
                            // Skips the move when the file already has the server name.
                            if (filePath != newFilePath)
                                moveFile(filePath, newFilePath)
                        }
                    } else {
                        errorLog("Uploaded file name is not a plain file name, keeping local file path", null)
                    }
                    // Groups the row updates so they are written together. The global id must be
                    // replaced before updateDownloadedStatus, because that query finds the row by
                    // the new id.
                    workDatabase.transaction {
                        // Update workDatabase
                        workDatabase.domainItemQueries.updateOrInsert(domainItem)
                        // Update file globalId in workDatabase
                        workDatabase.fileQueries.updateFileGlobalId(globalId = uploadedFile.objectId, id = file.fileGlobalId)
                        // Update file download status in workDatabase
                        workDatabase.fileQueries.updateDownloadedStatus(status = AttachmentSyncStatus.SYNCED.ordinalValue, globalId = uploadedFile.objectId)
                        // saves new file with all details
                        workDatabase.fileQueries.updateOrInsert(uploadedFile.toTablesFile())
                        // update reference in other Attachment tables
                        workDatabase.attachmentQueries.updateAttachmentGlobalIdAndSetAsUploaded(
                            newGlobalId = uploadedFile.objectId,
                            oldGlobalId = file.fileGlobalId
                        )
                    }
                }
                result
            }
        }
        return uploadedFileIds.filterNotNull().joinToString(",")
    }

    override suspend fun handleDomainItemFiles(internalId: Long) {
        // async followed at once by await runs the fetch in a child coroutine and waits for it,
        // like a direct call.
        val files = coroutineScope {
            async { fetchDomainItemFiles(internalId = internalId) }.await()
        }
        // Files without attributeDefinitionId fall into neither list. The rest are split by
        // serverId: null means local-only and gets uploaded, non-null means it exists remotely and
        // gets downloaded.
        val filesToUpload = files.filter { it.attributeDefinitionId != null && it.serverId == null }
        val filesFromEBuilder = files.filter { it.attributeDefinitionId != null &&  it.serverId != null }
        coroutineScope {
            // listOf evaluates its arguments in order, so all uploads finish before downloads
            // start; the list itself is discarded.
            listOf(
                uploadDomainItemFiles(internalId, filesToUpload),
                downloadDomainItemFiles(files = filesFromEBuilder.map { it.serverId.orEmpty() })
            )
        }
    }

    /**
     * Returns true whenever renameFile returns without throwing; its response is not inspected.
     */
    override suspend fun renameFile(objectId: String, newName: String): Boolean = withContext(dispatcher) {
        val documentsApi = ebuilderApi?.document ?: return@withContext false
        val userId = credentialsService.userId ?: return@withContext false
        val projectId = credentialsService.projectId ?: return@withContext false
        try {
            documentsApi.renameFile(
                userId = userId,
                projectId = projectId,
                fileId = objectId,
                newName = newName
            )
            true
        } catch (e: Exception) {
            errorLog("Failed to rename a file", e)
            false
        }
    }

    /**
     * Follows the same rule as renameFile: success means no exception, and a failure is logged and
     * returned as false.
     */
    override suspend fun changeFileDescription(objectId: String, newDescription: String): Boolean = withContext(dispatcher) {
        val documentsApi = ebuilderApi?.document ?: return@withContext false
        val userId = credentialsService.userId ?: return@withContext false
        val projectId = credentialsService.projectId ?: return@withContext false
        try {
            documentsApi.updateDescription(
                userId = userId,
                projectId = projectId,
                fileId = objectId,
                body = FileDetail(
                    description = newDescription
                )
            )
            true
        } catch (e: Exception) {
            errorLog("Failed to change description of file", e)
            false
        }
    }

}
