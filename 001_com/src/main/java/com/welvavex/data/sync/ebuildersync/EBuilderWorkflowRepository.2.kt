package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import tables.DomainItem

class EBuilderWorkflowRepository(
    val credentialsService: CredentialsServiceInterface,
    val dispatcher: CoroutineDispatcher,
    private val mapRepository: EBuilderMapRepositoryInterface
) : EBuilderWorkflowRepositoryInterface, DbClient {

    /**
     * Returns null when the API, user or project is missing, when building the details fails
     * (logged, not thrown), or when the response fails or has no body.
     */
    override suspend fun takeActionOnWorkflowInstance(
        internalId: Long,
        action: String,
        actionSectionFiles: String?,
        commentDomainItemId: Long?,
        actionValues: List<Value>?
    ): DomainItem? = withContext(dispatcher) {
        val ebuilderApi = ebuilderApi ?: return@withContext null
        val userId = credentialsService.getUserId() ?: return@withContext null
        val projectId = credentialsService.getProjectId() ?: return@withContext null

        // Any action containing "RequestComment" is reduced to plain "RequestComment"
        val modifiedAction = if (action.contains("RequestComment")) "RequestComment" else action

        val (instanceDetails, domainItemType) = try {
            buildInstanceDetails(internalId, modifiedAction, actionSectionFiles, commentDomainItemId, actionValues)
        } catch (e: Exception) {
            errorLog("Error building instance details", e)
            return@withContext null
        }

        // An empty workflowInstanceId means the server has no instance yet, so steps 1 and 2 run
        // only for existing instances and steps 3 and 4 only after a new one is sent.
        val isNewInstance = instanceDetails.workflowInstanceId.isEmpty()

        // Run both steps in parallel
        if(!isNewInstance) {
            listOf(
                async { takeActionStep1(internalId) },
                async { takeActionStep2(internalId) }
            ).awaitAll()
        }

        var detailsToSend = instanceDetails

        val actionTable = configDatabase.domainItemType_ActionQueries
            .getByDomainItemType(domainItemType._id)
            .executeAsList()

        // Only swap to SaveDraft IF:
        // 1. The incoming raw action was "Save"
        // 2. "SaveDraft" is actually supported
        // 3. "Save" is NOT supported
        if (action == "Save") {
            val supportsSaveDraft = actionTable.any { it.action_id == "SaveDraft" }
            val supportsSave = actionTable.any { it.action_id == "Save" }

            if (supportsSaveDraft && !supportsSave) {
                // Only the copy sent to the API is renamed, and instanceDetails keeps its action.
                detailsToSend = detailsToSend.copy(action = "SaveDraft")
            }
        }

        // Send to API
        val response = tryCallApi {
            takeActionRequest(ebuilderApi, userId, projectId, detailsToSend)
        }
        if (!response.isSuccessful()) return@withContext null

        val details = response.body() ?: return@withContext null

        // This runs only after a successful response with a body, and links the local item to the
        // instance id the server returned.
        workDatabase.domainItemQueries.updateExternalId(details.workflowInstanceId, internalId)

        if(isNewInstance) {
            listOf(
                async { takeActionStep3(internalId) },
                async { takeActionStep4(internalId) },
            ).awaitAll()
        }

        mapRepository.saveGeometryData(internalId)
        // A missing type description is passed as an empty string.
        mapAndSaveInstanceDetails(this, details, projectId, domainItemType.description ?: "")
    }
}
