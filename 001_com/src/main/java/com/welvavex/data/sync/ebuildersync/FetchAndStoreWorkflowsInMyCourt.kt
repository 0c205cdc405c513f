/*
 * Fetches the in-my-court workflow instances for the stored user and account, and turns them into
 * unity records that are then handled one by one. It returns without doing anything if the API
 * client, user id, account id or GIS API is missing, or if the response has no body. The instances
 * that remain are checked against the existing classifications before records are built.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.tryCallApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Fetches all workflow instances in my court and stores them in local database.
 */
private suspend fun CoroutineScope.fetchAndStoreWorkflowsInMyCourt(
    repository: EBuilderWorkflowRepository,
) {
    val ebuilderApiMain = repository.ebuilderApi ?: return
    val userId = repository.credentialsService.userId ?: return
    val accountId = repository.credentialsService.accountId ?: return
    // Get Gis API
    repository.gisApi ?: return
    val workflowInstancesInMyCourt = tryCallApi {
        ebuilderApiMain.workflowInstancesInMyCourt(
            userId = userId,
            accountId = accountId
        )
    }.body() ?: return
    // Ignore instances whose workflow type has sub module type 1.
    val filteredWorkflowInstances = workflowInstancesInMyCourt.filter {
        // An instance with a null workflow type or a null sub module type is kept, since null != 1
        // is true.
        it.workflowType?.workflowSubModuleType != 1
    }

    /* *** Download Start *** */
    val existingDomainItemClassifications =
        async { repository.existingDomainItemClassifications() }.await()
    val newUnityRecords = repository.processWorkflowInstancesAndCreateUnityRecords(
        filteredWorkflowInstances,
        existingDomainItemClassifications,
        userId,
        EBuilderConfigRepository.SearchInFilter.IN_MY_COURT,
        false
    )

    newUnityRecords.forEach {
        repository.handleUnityRecord(it)
    }
}
