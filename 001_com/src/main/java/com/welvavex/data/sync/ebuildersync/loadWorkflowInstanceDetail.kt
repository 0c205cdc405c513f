/*
 * Fetches one workflow instance's details from the eBuilder API and tracks the download on the
 * matching local domain item. The item is marked DOWNLOADING before the call. It goes back to
 * PENDING_DETAILS if mapping yields null or the call throws. On success, mapAndSaveInstanceDetails
 * gets this coroutine scope and the response, and the response is returned.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.util.errorLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadWorkflowInstanceDetail(
    repository: EBuilderWorkflowRepository,
    workflowInstanceId: String,
): WorkflowInstanceDetails? {
        // Without an API client, user id or project id, nothing is fetched and no sync status
        // changes.
        val ebuilderApi = repository.ebuilderApi ?: return null
        val userId = repository.credentialsService.getUserId() ?: return null
        val projectId = repository.credentialsService.getProjectId() ?: return null
        val domainItem = DatabaseUtil.safeExecuteAsOneOrNull(repository.workDatabase.domainItemQueries.findByExternalId(workflowInstanceId))
        // The item may not exist locally yet, in which case the fetch still runs but no status is
        // written.
        if (domainItem != null) {
            repository.workDatabase.domainItemQueries.updateDomainItemSyncStatus("DOWNLOADING", domainItem.internalid)
        }
        return try {
            val responseItem: WorkflowInstanceDetails =
                ebuilderApi.workflow.getWorkflowInstanceDetails(
                    userId,
                    projectId,
                    workflowInstanceId
                )
            // A null from mapping drops the fetched details, puts the item back to
            // PENDING_DETAILS and returns null.
            repository.mapAndSaveInstanceDetails(this, responseItem, projectId) ?: run {
                domainItem?.let { repository.workDatabase.domainItemQueries.updateDomainItemSyncStatus("PENDING_DETAILS", it.internalid) }
                return null
            }
            responseItem
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops, which leaves the item's status at
            // DOWNLOADING.
            if(e is CancellationException) throw e
            errorLog("Failed to load Instance Details ",e)
            domainItem?.let { repository.workDatabase.domainItemQueries.updateDomainItemSyncStatus("PENDING_DETAILS", it.internalid) }
            null
        }
}
