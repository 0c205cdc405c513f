package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.CoroutineScope
import tables.DomainItem

/**
 * Takes an action on a workflow instance, creating it remotely if it has no external ID yet.
 *
 * @param repository The repository instance with database and API access
 * @param action The action to perform on the workflow instance
 * @param internalId The local database ID of the workflow instance
 * @param actionSectionFiles Files of the action section
 * @param commentDomainItemId Optional ID of the comment domain item
 * @param actionValues List of values for the action
 * @return The created/updated DomainItem, or null on failure
 */
suspend fun CoroutineScope.takeActionOnWorkflowInstance(
    repository: EBuilderWorkflowRepository,
    action: String,
    internalId: Long,
    actionSectionFiles: String?,
    commentDomainItemId: Long?,
    actionValues: List<Value>,
): DomainItem? = with(repository) {
    // Without an API client or a stored user or project ID, nothing is sent and the result is
    // null.
    val api = ebuilderApi ?: return@with null
    val userId = credentialsService.getUserId() ?: return@with null
    val projectId = credentialsService.getProjectId() ?: return@with null

    // Any request-comment variant is sent as the plain request-comment action
    val modifiedAction =
        if (action.contains("RequestComment")) "RequestComment" else action

    // If building the request fails, the error is logged and nothing is sent.
    val (instanceDetails, item) = try {
        repository.buildInstanceDetails(
            internalId,
            modifiedAction,
            actionSectionFiles,
            commentDomainItemId,
            actionValues
        )
    } catch (e: Exception) {
        errorLog("Error building instance details", e)
        return@with null
    }
    // An empty external ID means the instance does not exist remotely yet, so this call creates
    // it.
    val externalId = instanceDetails.workflowInstanceId

    // Both branches send the same details. Only an existing instance has its grid rows saved
    // before the request.
    val actualDetails = if (externalId.isNotEmpty()) {
        // Save dynamic grid rows for existing instances
        saveDynamicGridRows(internalId)
        instanceDetails
    } else {
        instanceDetails
    }


    val domainTypeActions = configDatabase.domainItemType_ActionQueries.getByDomainItemType(item._id).executeAsList()
    // "Save" is sent as "SaveDraft" when this item type offers SaveDraft but not Save.
    val detailsCorrected = if (action == "Save") {
        if (domainTypeActions.any {it.action_id == "SaveDraft" } &&
            domainTypeActions.none { it.action_id == "Save" }) {
            actualDetails.copy(action = "SaveDraft")
        } else {
            actualDetails
        }
    } else {
        actualDetails
    }
    // Make API call
    val response = tryCallApi { api.workflow.submitWorkflow(userId, projectId, detailsCorrected) }

    // On failure nothing local is changed: no external ID, grid rows or geometry are saved.
    if (!response.isSuccessful) {
        return@with null
    }

    val responseInstanceInfo = response.body() ?: return@with null

    val responseId = responseInstanceInfo.workflowInstanceId
    // Storing the server's ID makes later actions on this item take the existing-instance path.
    workDatabase.domainItemQueries
        .updateExternalId(responseId, internalId)

    // Save dynamic grid rows for newly created instances
    if (externalId.isEmpty()) {
        // A new instance has its grid rows saved only once its external ID is stored.
        saveDynamicGridRows(internalId)
    }

    mapRepository.saveGeometryData(internalId)

    // Map response to domain models and save
    mapAndSaveInstanceDetails(
        this@takeActionOnWorkflowInstance,
        responseInstanceInfo,
        projectId,
        item.description ?: ""
    )
}
