package com.welvavex.data.sync.ebuildersync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Marks the stored instances of a given workflowtype id as queued and fetches their instance details.
 */
private suspend fun CoroutineScope.fetchAllInstancesDetailsForType(
    repository: EBuilderWorkflowRepository,
    workflowTypeId: String
) {
    // Mark all the stored instances of this type as queued.
    val instances =
        repository.workDatabase.domainItemQueries.findByDomainItemTypeId(workflowTypeId)
            .executeAsList()
    // Every instance is marked QUEUED before any fetch starts, so a cancelled sync leaves the
    // unfetched ones still QUEUED.
    instances.forEach {
        repository.workDatabase.domainItemQueries
            .updateDomainItemSyncStatus("QUEUED", it.internalid)
    }

    // Fetch and store details for all the instances.
    // Under cancellable scope.
    instances.forEach {
        // Stop making the pointless API calls when user has cancelled the sync operation.
        if (!isActive) return@forEach
        // return@forEach skips only this instance; after cancellation the loop still walks the
        // rest but calls no API.
        val externalId = it.externalid ?: return@forEach // if external id is invalid, skip
        repository.fetchWorkflowInstanceDetail(externalId)
    }
}
