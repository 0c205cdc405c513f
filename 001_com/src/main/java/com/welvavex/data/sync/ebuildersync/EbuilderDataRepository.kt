package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.randomUUID
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.isGuidFormat
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent

internal class EbuilderDataRepository(
    private val credentials: CredentialsServiceInterface,
    private val projectRepository: EBuilderProjectRepositoryInterface,
    private val fileRepository: EBuilderFileRepositoryInterface,
    private val workflowRepository: EBuilderWorkflowRepositoryInterface,
    private val configRepository: EBuilderConfigRepositoryInterface,
    private val mapRepository: EBuilderMapRepositoryInterface,
    private val welvavexConnectRepository: WelvavexConnectRepositoryInterface,
): KoinComponent, EbuilderDataRepositoryInterface, DbClient {
    // databases are resolved lazily from the session scope
    private val configDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>() }
    private val workDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>() }
    private val globalDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<GlobalDatabase>() }


    override suspend fun fetchAndStoreProjects() = projectRepository.fetchAndStoreProjects()
    override suspend fun fetchAndStoreFoldersAndFiles() = fileRepository.fetchAndStoreFoldersAndFiles()

    override suspend fun fetchWorkflowFiles() = withContext(Dispatchers.IO) {
        // If no project or user is known, nothing is fetched and the call just returns.
        val projectId = credentials.getProjectId() ?: return@withContext
        val userId = credentials.getUserId() ?: return@withContext

        val workflowsInMyCourtResults = async {
            //retrieve workflow domain item types
            val processDefList = configDatabase.application_DomainItemTypeQueries.getApplicationDomainItemTypes(
                portal_id = projectId,
                isWorkflow = true,
                domainitemtype_domain_id = userId
            ).executeAsList().map { it.domainitemtype_id }

            //retrieve workflows in my court
            workDatabase.domainItemQueries.findDomainItemsForApplication(processDefList).executeAsList()
        }.await()

        // Only items assigned to the current user whose externalid is a GUID are kept, since that
        // id is what the detail lookup takes.
        val workflowsInCourt = workflowsInMyCourtResults.filter {
            it.assignedtouser_id == userId && it.externalid != null && it.externalid?.isGuidFormat() == true
        }

        // Detail requests run concurrently, one per workflow; lookups that return null are
        // dropped.
        val workflowDetailsList = workflowsInCourt.mapNotNull {
            it.externalid?.let { externalId ->
                async { workflowRepository.fetchWorkflowInstanceDetail(externalId) }
            }
        }.awaitAll().filterNotNull()

        // A null file list counts as empty, and files from every workflow are passed on in a
        // single call.
        val workflowFiles = workflowDetailsList.flatMap {  wd -> wd.files ?: emptyList() }
        fileRepository.fetchWorkflowFiles(workflowFiles)
    }

    override suspend fun downloadFile(objectId: String)  = fileRepository.downloadFile(objectId)
    override suspend fun changeFileStatus(objectId: String, status: AttachmentSyncStatus) = fileRepository.changeFileStatus(objectId, status)
    override suspend fun uploadFile(filePath: String, folderId: String, fileName: String, description: String?) = fileRepository.uploadFile(filePath, folderId, fileName, description)
    override suspend fun fetchAndStoreWorkflowsInMyCourt() = workflowRepository.fetchAndStoreWorkflowsInMyCourt()
    override suspend fun fetchAndStoreProjectStatuses() = projectRepository.fetchAndStoreProjectStatuses()
    override suspend fun fetchWorkflowInstanceDetail(workflowId: String) = workflowRepository.fetchWorkflowInstanceDetail(workflowId)
    override suspend fun copy(internalId: Long): tables.DomainItem? = workflowRepository.copy(internalId)
    override suspend fun initialiseCoreData() = configRepository.initialiseCoreData()
    override suspend fun fetchWorkflowsToStart() = workflowRepository.fetchWorkflowsToStart()
    override suspend fun saveDynamicGridRows(internalId: Long) = workflowRepository.saveDynamicGridRows(internalId)
    override suspend fun fetchAndStoreConfigData() = configRepository.fetchAndStoreConfigData()
    override suspend fun fetchAndStoreMapConfig() = mapRepository.fetchAndStoreMapConfig()
    override suspend fun fetchAndStoreMapData() = mapRepository.fetchAndStoreMapData()
    override suspend fun saveGeometryData(internalId: Long) = mapRepository.saveGeometryData(internalId)

    /**
     * Creates a BCF topic and associated reference URL for a document within a workflow.
     *
     * @param domainItemTypeId Identifier string in format "portalId---processId"
     * @param externalId External identifier for the workflow instance
     * @return The BCF topics URL, or null if the organisation URL is missing or the topic or reference link could not be created
     */
    override suspend fun createBCFTopicAndReferenceUrlService(domainItemTypeId: String, externalId: String): String? =
        domainItemTypeId.split("---").let { dirtyId ->
            val portalId = dirtyId[0]
            // domainItemTypeId must contain "---"; with no separator, indexing [1] throws, and any
            // parts after the second are ignored.
            val processId = dirtyId[1]

            //fetch organisation url to generate unity construct url
            val organisationName = GlobalPrefUtils.getStringPref("pk_login_organisation")
            val organisationUrl = with(DatabaseUtil) {
                globalDatabase.organisationQueries.findByOrgDescription(organisationName).safeExecuteAsOneOrNull()
            }

            val baseURL = organisationUrl?.url

            // Without an organisation URL, no topic is created and the caller gets null.
            if(baseURL == null) {
                errorLog("Organisation not found or URL is empty for name: $organisationName")
                return null
            }

            // The path is appended to baseURL without a separator, so the stored organisation URL
            // has to end with "/".
            val eBuilderProcessUrl = "${baseURL}da2/Processes/StartProcess.aspx?PortalID=$portalId&ProcessID=$processId&InstanceID=$externalId"
            val bcfTopicReferenceUrl = "https://web.connect.welvavex.com/projects/8Ye3LFp2H8M/topics"
            val bcfTopicDescription = "Unity Construct reference Link for process ID $processId"
            // One locally generated GUID identifies the topic and is reused for its reference
            // link, tying the two calls together.
            val topicGuid = randomUUID()
            try {
                // The topic must exist before a reference link can be attached to it; if the link
                // call fails, the topic already created is left in place.
                welvavexConnectRepository.createTopic(topicGuid, processId)
                //create reference link for the topic
                welvavexConnectRepository.createDocumentReferenceLinksForTopic(
                    topicGuid = topicGuid,
                    documentURL = eBuilderProcessUrl,
                    description = bcfTopicDescription
                )
            } catch (e: Exception) {
                // A failure in either call is logged and turned into a null result instead of
                // propagating.
                errorLog("Unable to create BCF Topic or reference Link: ${e.message}")
                return null
            }
            // On success, the returned value is the fixed topics URL, independent of topicGuid.
            bcfTopicReferenceUrl
        }

    /**
     * Resets sync status for all domain item classifications linked to an application.
     *
     * @param appId The application ID whose classifications need status reset
     */
    override suspend fun resetProjectWorkflowTypesSyncStatus(appId: String) {
        val classificationsNeedingUpdate = configDatabase.domainItemClassificationQueries
            .getByApplicationId(appId)
            .executeAsList()

        // Each classification linked to the application is marked not downloaded and its instance
        // loading status is reset; an empty result changes nothing.
        classificationsNeedingUpdate.forEach {
            workflowRepository.updateClassificationDownloadStatus(it.id, isDownloaded = false)
            workflowRepository.resetLoadingDomainItemInstanceStatus(it.id)
        }
    }
}
