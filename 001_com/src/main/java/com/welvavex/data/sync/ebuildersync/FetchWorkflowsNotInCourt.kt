/*
 * Fetches one page of workflows of a single type from the eBuilder API, drops those of sub-module
 * type 1, and turns the rest into unity records, keeping outdated items. The repository then
 * handles each record. The classification set is loaded with scope.async but awaited at once, so
 * the steps run in order. onComplete reports whether the last page was reached. Any missing
 * precondition or a null response body returns early, and onComplete is not called.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.tryCallApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class FetchWorkflowsNotInCourt(
    private val repository: EBuilderWorkflowRepository,
    private val typeId: String,
    private val searchInFilter: EBuilderConfigRepository.SearchInFilter,
    private val onComplete: (Boolean) -> Unit,
    private val pageSize: Int,
    private val page: Int,
    private val searchText: String,
) {

    suspend operator fun invoke(scope: CoroutineScope) {

        val eBuilderApi = repository.ebuilderApi ?: return
        val currentUserId = repository.credentialsService.userId ?: return
        val currentProjectId = repository.credentialsService.projectId ?: return
        // Aborts when no GIS API is configured, even though this method does not use it.
        repository.gisApi ?: return

        // Only the segment after the last "---" is sent, so "x---42" becomes "42"; a typeId
        // without the separator is sent whole.
        val workflowTypeId = typeId.split("---").lastOrNull() ?: return
        // Filters other than ALL and INITIATED_BY_ME send an empty status.
        val status = when (searchInFilter) {
            EBuilderConfigRepository.SearchInFilter.ALL -> "all"
            EBuilderConfigRepository.SearchInFilter.INITIATED_BY_ME -> "pi"
            else -> ""
        }
        val response = tryCallApi {
            eBuilderApi.workflow.getWorkflows(
                currentUserId = currentUserId,
                currentProjectId = currentProjectId,
                workflowTypeId = workflowTypeId,
                status = status,
                page = page,
                pageCount = pageSize,
                searchText = searchText,
            )
        }
        // A null body returns without calling onComplete.
        val responseWorkflows = response.body() ?: return
        val workflowInstances =
            responseWorkflows
                .filter { it.workflowType?.workflowSubModuleType != 1 } // Skip workflows of sub-module type 1

        // The async result is awaited at once, so the query finishes before the records are built.
        val existingDomainItemClassificationShortCodes =
            scope.async {
                repository.configDatabase.domainItemClassificationQueries.selectAll()
                    .executeAsList()
                    // Workflow comment classifications are left out
                    .filterNot {
                        it.shortCode == DPDDomainItemClassification.WORKFLOW_COMMENTS.shortCode
                    }.toSet()
            }.await()


        // These records are created with outdated items kept.
        val newUnifyRecords = repository.processWorkflowInstancesAndCreateUnityRecords(
            workflowInstances = workflowInstances,
            existingDomainItemClassifications = existingDomainItemClassificationShortCodes,
            userId = currentUserId,
            searchInFilter = searchInFilter,
            shouldKeepOutdatedItems = true,
        )

        // Records are handled one at a time, in the order they were returned.
        newUnifyRecords.forEach {
            repository.handleUnityRecord(it)
        }

        // True when fewer items than a full page came back
        onComplete(responseWorkflows.size < pageSize)
    }
}
