/*
 * Serves as a single entry point for syncing project, workflow, file, configuration and map data,
 * and passes most calls straight to the matching project, file, workflow, config or map
 * repository. Only a few methods add logic of their own. fetchWorkflowFiles reads local domain
 * items, fetches workflow details at the same time for the items assigned to the current user, and
 * passes all their files to the file repository. createBCFTopicAndReferenceUrlService builds a
 * process URL from the organisation's stored base URL, then creates a topic and attaches that URL
 * as a reference link. The databases and global preferences come from Koin rather than the
 * constructor.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.randomUUID
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.isGuidFormat
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.DomainItem

class EbuilderDataRepository(
    private val credentials: CredentialsServiceInterface,
    private val projectRepository: EBuilderProjectRepositoryInterface,
    private val fileRepository: EBuilderFileRepositoryInterface,
    private val workflowRepository: EBuilderWorkflowRepositoryInterface,
    private val configRepository: EBuilderConfigRepositoryInterface,
    private val mapRepository: EBuilderMapRepositoryInterface,
    private val welvavexConnectRepository: WelvavexConnectRepositoryInterface,
    private val syncState: SyncState,
    private val commonUtil: CommonUtilInterface
) : EbuilderDataRepositoryInterface, KoinComponent, DbClient {

    /**
     * Resolved through the injectDB delegate rather than passed in, so tests have to provide it
     * through the DI container.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    private val workDatabase: WorkDatabase by injectDB()

    private val globalDatabase: GlobalDatabase by injectDB()

    /**
     * The GLOBAL qualifier selects the preference store that holds the login organisation name
     * read in createBCFTopicAndReferenceUrlService.
     */
    private val globalPreferences: PrefUtilsInterface by inject(named(PreferenceType.GLOBAL))

    override suspend fun fetchAndStoreProjects() {
        projectRepository.fetchAndStoreProjects()
    }

    override suspend fun fetchWorkflowFiles() {
        withContext(Dispatchers.IO) {
            // If either the project id or the user id is missing, the whole block returns early
            // and no workflow or file fetch takes place.
            val projectId = credentials.getProjectId() ?: return@withContext
            val userId = credentials.getUserId() ?: return@withContext

            val workflows = async {
                workDatabase.domainItemQueries.findDomainItemsForApplication(projectId, userId).executeAsList()
            }.await()
            // For example, with three local items where one has a non-GUID externalid and one is
            // assigned to another user, only one detail request is made.
            val workflowDetails = workflows
            .filter {
                val isInMyCourt = it.assignedtouser_id == userId
                // The GUID check keeps out items whose externalid is not in GUID format, so only
                // those items reach the remote detail call.
                it.externalid?.isGuidFormat() == true &&
                        isInMyCourt
            }
            .mapNotNull { workflow ->
                workflow.externalid?.let {
                    // Each detail fetch runs as its own coroutine, so all requests run at once.
                    // awaitAll rethrows the first failure, which cancels the rest and skips the
                    // file fetch.
                    async {
                        workflowRepository.fetchWorkflowInstanceDetail(it)
                    }
                }
            }
            .awaitAll()
            .filterNotNull()

            // Workflows with no file list add nothing, and the files of all remaining workflows go
            // to the file repository in one flat list.
            val filesToDownload = workflowDetails.flatMap { it.files ?: emptyList() }
            fileRepository.fetchWorkflowFiles(filesToDownload)
        }
    }

    override suspend fun downloadFile(objectId: String) = fileRepository.downloadFile(objectId)

    override suspend fun changeFileStatus(objectId: String, status: AttachmentSyncStatus) =
        fileRepository.changeFileStatus(objectId, status)

    override suspend fun uploadFile(
        filePath: String,
        folderId: String,
        fileName: String,
        description: String?
    ): Result<File> =
        fileRepository.uploadFile(filePath, folderId, fileName, description)

    override suspend fun fetchAndStoreWorkflowsInMyCourt() {
        workflowRepository.fetchAndStoreWorkflowsInMyCourt()
    }

    override suspend fun fetchAndStoreProjectStatuses(){
        return projectRepository.fetchAndStoreProjectStatuses()
    }

    override suspend fun fetchWorkflowInstanceDetail(workflowId: String): WorkflowInstanceDetails {
        return workflowRepository.fetchWorkflowInstanceDetail(workflowId)
    }

    override suspend fun copy(internalId: Long): DomainItem =
        workflowRepository.copy(internalId)

    override suspend fun initialiseCoreData() {
        configRepository.initialiseCoreData()
    }

    override suspend fun fetchWorkflowsToStart() {
        return workflowRepository.fetchWorkflowsToStart()
    }

    override suspend fun saveDynamicGridRows(internalId: Long) {
        workflowRepository.saveDynamicGridRows(internalId)
    }

    override suspend fun fetchAndStoreConfigData() {
        configRepository.fetchAndStoreConfigData()
    }

    override suspend fun fetchAndStoreMapConfig() {
        mapRepository.fetchAndStoreMapConfig()
    }

    override suspend fun fetchAndStoreMapData() {
        mapRepository.fetchAndStoreMapData()
    }

    override suspend fun createBCFTopicAndReferenceUrlService(
        domainItemTypeId: String,
        externalId: String
    ): String? {
        // Type id has the form "<portalId>---<processId>"
        val (portalId, processId) = domainItemTypeId.split("---")

        val organisationName = globalPreferences.getStringPref("pk_login_organisation")
        val baseUrl =
            DatabaseUtil.safeExecuteAsOneOrNull(globalDatabase.organisationQueries.findByOrgDescription(organisationName))?.url

        if (baseUrl == null) {
            errorLog("Organisation not found or URL is empty for name: $organisationName")
            return null
        }

        val eBuilderProcessUrl =
            "${baseUrl}da2/Processes/StartProcess.aspx?PortalID=${portalId}&ProcessID=${processId}&InstanceID=$externalId"

        val bcfTopicRefLink =
            "https://web.connect.welvavex.com/projects/8Ye3LFp2H8M/topics"
        val description = "Unity Construct reference Link for process ID $processId"

        // The topic id is generated locally and used for both remote calls, so the reference link
        // is attached to the topic that was just created.
        val topicId = randomUUID()
        try {

            welvavexConnectRepository.createTopic(topicId, processId)

            welvavexConnectRepository.createDocumentReferenceLinksForTopic(
                topicId,
                eBuilderProcessUrl,
                description
            )
            // The returned link is a fixed string that does not depend on topicId. It is returned
            // only after both remote calls succeed.
            return bcfTopicRefLink
        } catch (e: Exception) {
            // A failure in either call is logged and gives null, so the caller cannot tell a
            // missing organisation from a failed topic creation.
            errorLog("Unable to create BCF Topic or reference Link: ${e.message}")
        }
        return null
    }
    override suspend fun resetProjectWorkflowTypesSyncStatus(appId: String) {
       // The literal "ALL_ACTIVITY_TYPES" selects every stored classification; any other value
       // filters the classifications by that application id.
       val projectWorkflowTypes =  if(appId == "ALL_ACTIVITY_TYPES")
                configDatabase.domainItemClassificationQueries.selectAll().executeAsList()
            else
                configDatabase.domainItemClassificationQueries.getByApplicationId(appId).executeAsList()

        projectWorkflowTypes.forEach { workflowType ->
            workflowRepository.updateClassificationDownloadStatus( workflowType.id,false)
            workflowRepository.resetLoadingDomainItemInstanceStatus(workflowType.id)
        }
    }

    override suspend fun downloadOfflineMapsForUser(
        projectId : String,
        tempDb: Boolean,
        updateProgress: (Int) -> Unit
    ) {
        // projectId is used here as the application id for the web map config lookup.
        val webMapConfigs = configDatabase.application_WebMapConfigQueries
            .findApplicationWebMapConfigForApplicationId(projectId).executeAsList()
        // The shared syncState is passed along with updateProgress, so cache download progress
        // reaches both the caller's callback and the sync state.
        commonUtil.retrieveOfflineMapCaches(projectId, webMapConfigs, syncState, updateProgress)
    }

}
