/*
 * Declares the suspend operations of an e-Builder workflow repository. It covers fetching instance
 * details, locations, start data and workflows in or out of the user's court. It also covers
 * taking actions, copying instances, saving dynamic grid rows, and tracking classification
 * download status. Action, process and copy calls return the DomainItem they produce, while
 * fetchWorkflowsNotInCourt returns nothing and passes a Boolean to its onComplete callback
 * instead.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import tables.DomainItem

interface EBuilderWorkflowRepositoryInterface {
    suspend fun fetchWorkflowInstanceDetail(workflowId: String): WorkflowInstanceDetails

    /**
     * Every parameter after action has a default of null or an empty list, so a caller may pass
     * only the internal id and the action.
     */
    suspend fun takeActionOnWorkflowInstance(
        internalId: Long,
        action: String,
        actionSectionFiles: String? = null,
        commentDomainItemId: Long? = null,
        actionValues: List<Value> = emptyList(),
    ): DomainItem

    suspend fun fetchWorkflowsToStart()

    suspend fun saveDynamicGridRows(internalId: Long)

    suspend fun fetchAndStoreWorkflowsInMyCourt()

    /**
     * Results are paged: pageSize defaults to 15 and searchText defaults to an empty string.
     */
    suspend fun fetchWorkflowsNotInCourt(
        typeId: String,
        searchInFilter: EBuilderConfigRepository.SearchInFilter,
        page: Int,
        pageSize: Int = 15,
        searchText: String = "",
        onComplete: (Boolean) -> Unit,
    )

    suspend fun handleChildDomainItems(internalId: Long): List<Value>

    suspend fun createActionSectionFilesIdString(
        internalId: Long,
        destinationFolder: String?,
    ): String

    suspend fun processWorkflowInstance(
        internalId: Long,
        actionId: String,
    ): DomainItem

    suspend fun copy(internalId: Long): DomainItem

    suspend fun fetchWorkflowInstanceLocation(instanceId: String): Location?

    suspend fun fetchWorkflowStartDetails(domainItemTypeId: String)

    suspend fun updateWorkflowInstanceLocation(
        instanceId: String,
        location: Location?,
    )

    suspend fun fetchAllInstancesDetailsForType(typeId: String)

    suspend fun updateClassificationDownloadStatus(
        classificationId: String,
        isDownloading: Boolean,
    )

    suspend fun resetLoadingDomainItemInstanceStatus(typeId: String)

    suspend fun updateClassificationDownloadStatusByDomainItemExternalId(
        domainItemExternalId: String,
        isDownloading: Boolean,
    )
}
