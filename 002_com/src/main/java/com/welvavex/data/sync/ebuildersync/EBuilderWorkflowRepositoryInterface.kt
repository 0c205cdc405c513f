/*
 * Declares the suspend operations a workflow repository must offer: loading and acting on workflow
 * instances, paging workflows outside the user's court, locations, classification download flags,
 * signatures and per-project sync. Every method suspends, so callers need a coroutine, and the
 * nullable results mean callers must handle an absent value.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.models.workflow.ESignatureInfo
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import tables.DomainItem

interface EBuilderWorkflowRepositoryInterface {
    
    /**
     * The result is nullable, so callers must cope with getting no details back.
     */
    suspend fun fetchWorkflowInstanceDetail(workflowId: String): WorkflowInstanceDetails?
    suspend fun takeActionOnWorkflowInstance(
        internalId: Long,
        action: String,
        actionSectionFiles: String? = null,
        commentDomainItemId: Long? = null,
        actionValues: List<Value>? = emptyList()
    ): DomainItem?
    
    suspend fun fetchWorkflowsToStart(projectId: String? = null)
    suspend fun saveDynamicGridRows(internalId: Long)
    suspend fun fetchAndStoreWorkflowsInMyCourt()
    /**
     * The outcome comes through onComplete, not a return value; page and pageSize select the
     * slice, and pageSize defaults to 15.
     */
    suspend fun fetchWorkflowsNotInCourt(
        typeId: String,
        searchInFilter: EBuilderConfigRepository.SearchInFilter,
        page: Int,
        pageSize: Int = 15,
        searchText: String = "",
        onComplete: (Boolean) -> Unit
    )
   
    suspend fun handleChildDomainItems(internalId: Long): List<Value>
    suspend fun createActionSectionFilesIdString(
        internalId: Long,
        destinationFolder: String?
    ): String?
    
    suspend fun processWorkflowInstance(internalId: Long, actionId: String): DomainItem?
    suspend fun copy(internalId: Long): DomainItem?
    suspend fun fetchWorkflowInstanceLocation(instanceId: String): Location?
    suspend fun fetchWorkflowStartDetails(domainItemTypeId: String)
    /**
     * The location parameter is nullable, so a call may pass no location at all.
     */
    suspend fun updateWorkflowInstanceLocation(instanceId: String, location: Location?)
    suspend fun fetchAllInstancesDetailsForType(typeId: String)
    /**
     * Takes an isDownloading flag keyed by classification id, while the method below takes it
     * keyed by domain item external id.
     */
    suspend fun updateClassificationDownloadStatus(classificationId: String, isDownloading: Boolean)
    suspend fun resetLoadingDomainItemInstanceStatus(typeId: String)
    suspend fun updateClassificationDownloadStatusByDomainItemExternalId(
        domainItemExternalId: String,
        isDownloading: Boolean
    )
    suspend fun getInstanceSignatureLink(internalId: Long): ESignatureInfo?
    suspend fun loadInstanceDetailsForProject(projectId: String)
    suspend fun stopProjectSync(projectId: String)
}
