package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.api.models.workflow.ESignatureInfo
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import tables.bootstrap.Config_Sync

class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
    private val configDataRepository: ConfigDataRepositoryInterface
) : DbClient, EBuilderWorkflowRepositoryInterface {

    /**
     * Returns null if any of these is missing: the api, the user, the project, the domain item or
     * its external id. It also returns null on an unsuccessful call, an empty body, or a redirect
     * URL that cannot be built.
     */
    override suspend fun getInstanceSignatureLink(internalId: Long): ESignatureInfo? =
        withContext(dispatcher) {
            val api = ebuilderApi ?: return@withContext null
            val userId = credentialsService.userId ?: return@withContext null
            val projectId = credentialsService.projectId ?: return@withContext null
            val domainItem = DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.domainItemQueries.findByInternalId(internalId)
            ) ?: return@withContext null
            // The domain item's external id is the workflow instance id sent to the api.
            val workflowInstanceId = domainItem.externalid ?: return@withContext null

            val response = tryCallApi {
                api.getWorkflowInstanceSignatureLink(userId, projectId, workflowInstanceId)
            }
            if (!response.isSuccessful()) {
                errorLog("Error while trying to get signature link for workflow instance: " + domainItem.externalid)
                return@withContext null
            }
            val responseBody = response.body() ?: return@withContext null

            // The returned URL may be wrapped in quotes; strip them before building the redirect URL.
            val modifiedUrl = makeConstructCompleteRedirectUrl(
                responseBody.signatureUrl.removeSurrounding("\"")
            ) ?: return@withContext null
            responseBody.copy(signatureUrl = modifiedUrl)
        }

    /**
     * Sets the project to SYNCING_INSTANCES before any fetch, and to SYNCED only after every type
     * is processed. Without a user id nothing is changed.
     */
    override suspend fun loadInstanceDetailsForProject(projectId: String) {
        withContext(dispatcher) {
            val userId = credentialsService.userId ?: return@withContext
            val typeIds = configDatabase.domainItemTypeQueries
                .getApplicationDomainItemTypes(projectId, true, userId)
                .executeAsList().map { it._id }

            configDatabase.applicationQueries.updateSyncStatus(
                "SYNCING_INSTANCES",
                projectId
            )

            // Fetch the workflows that can be started before loading instances per type.
            fetchWorkflowsToStart(projectId)

            // Update config sync
            val configSync = Config_Sync(
                UnityApiConfiguration.baseURL,
                "",
                projectId,
                Clock.System.now().epochSeconds,
                "",
                userId
            )
            // Stamps the sync time in epoch seconds before the per-type instance loading starts.
            configDataRepository.updateConfigSync(configSync = configSync)

            // Each type is flagged as downloading only while its fetch runs. The flag is cleared
            // only after fetchAllInstancesDetailsForType returns.
            typeIds.forEach {
                updateClassificationDownloadStatus(it, true)
                fetchAllInstancesDetailsForType(it)
                updateClassificationDownloadStatus(it, false)
            }

            // Mark this project as synced.
            configDatabase.applicationQueries.updateSyncStatus(
                "SYNCED",
                projectId
            )
        }
    }
    /**
     * Runs on the caller's context, not the dispatcher. It marks the project SYNCED first, then
     * clears the download flag of every type.
     */
    override suspend fun stopProjectSync(projectId: String) {
        val userId = credentialsService.userId ?: return
        configDatabase.applicationQueries.updateSyncStatus(
            "SYNCED",
            projectId
        )

        val typeIds = configDatabase.domainItemTypeQueries
            .getApplicationDomainItemTypes(projectId, true, userId)
            .executeAsList().map { it._id }
        typeIds.forEach {
            updateClassificationDownloadStatus(it, false)
        }
    }
}
