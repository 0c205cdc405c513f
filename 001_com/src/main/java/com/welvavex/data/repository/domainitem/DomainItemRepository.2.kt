package com.welvavex.data.repository.domainitem

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.workflow.signature.DocumentSignatureInfo
import com.welvavex.data.repository.workflow.signature.EnvelopeState
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.presenter.login.isEbuilderBackend

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tables.DomainItem
import tables.DomainItemRelationship
import tables.workflow.DomainItemStatus

class DomainItemRepository(
    internal val credentials: CredentialsServiceInterface,
    private val eBuilderWorkflowRepository: EBuilderWorkflowRepositoryInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface,
) : DomainItemRepositoryInterface, DbClient {
    
    /**
     * Items with an external id are already synced, so they only get a bulk status update.
     * Unsynced items go through markDomainItemDeletedInTransaction instead.
     */
    override fun markDomainItemForDeletion(internalId: Long) {
        info("Setting domain item with internalId: $internalId as DELETED")
        val domainItems = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsList()
        val directlyDeleteDomainItems = domainItems.filter { di -> di.externaldomainitemid != null } // domain items that have already been synced
        val domainItemsToBeMarkedDeleted = domainItems - directlyDeleteDomainItems //domain items that have not yet been synced
        
        if (domainItemsToBeMarkedDeleted.isNotEmpty()) {
            domainItemsToBeMarkedDeleted.forEach { domainItem ->
                workDatabase.transaction {
                    markDomainItemDeletedInTransaction(this@DomainItemRepository, domainItem, this)
                }
            }
        }
        
        val syncedDomainItemIds = directlyDeleteDomainItems.map { domainItem ->
            domainItem.internalid
        }
        workDatabase.domainItemQueries.updateDeleteStatusForDomainItems(syncedDomainItemIds)
    }
    
    override fun updateDomainItemSyncStatus(internalId: Long, syncStatus: String) {
        workDatabase.domainItemQueries.updateDomainItemSyncStatus(
            syncStatus = syncStatus,
            internalId = internalId
        )
    }
    
    /**
     * Method to retrieve the associated forms(domain items) that are in draft state for the parent domain item id.
     **/
    override fun getAssociatedFormDomainItemsInDraftState(parentDomainItemId: Long): List<DomainItemRelationship> {
        return workDatabase.domainItemRelationshipQueries.findNewRelatedDomainItemRelationships(parentDomainItemId)
            .executeAsList()
    }
    
    /**
     * Method to delete an associated domain item with the given status.
     **/
    override fun deleteDomainItemByIdAndStatus(internalId: Long, status: Status) {
        workDatabase.domainItemQueries.deleteByIdAndStatus(internalId = internalId, status = status.name)
    }
    
    /**
     * A failed query is logged and returns null, the same result as when no row matches.
     */
    override fun getDomainItemStatusById(id: String): DomainItemStatus? {
        return DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.domainItemStatusQueries.findDomainItemStatusById(id)
        ) { info("Failed to execute getDomainItemStatusById query for id=$id") }
    }
    
/**
 * Returns silently for a non-eBuilder organisation, an unknown item, or an item without an
 * external id.
 */
override suspend fun loadDomainItemLocation(domainItemId: Long) {
        val organisation = globalDataRepository.queryOrganisation() ?: return
        if (!organisation.isEbuilderBackend()) return // Only process for eBuilder
        
        val domainItem = getDomainItem(domainItemId)
        if (domainItem == null) {
            return
        }
        
        val externalId = domainItem.domainItem?.externalid
        if (externalId == null) {
            return
        }

        // The location is fetched and then written back under the same external id.
        val location = eBuilderWorkflowRepository.fetchWorkflowInstanceLocation(externalId)
        eBuilderWorkflowRepository.updateWorkflowInstanceLocation(externalId, location)
    }
    


    override fun getUnSyncedDomainItems(): List<DomainItem> {
        return workDatabase.domainItemQueries.getUnsyncedDomainItems().executeAsList()
    }

    override suspend fun getWorkflowInstanceSignatureLink(internalId: Long): DocumentSignatureInfo? {
        // The repository call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            eBuilderWorkflowRepository.getInstanceSignatureLink(internalId)
                ?.let {
                    // The envelope state is converted by ordinal, so both enums must declare their
                    // states in the same order. Reordering either one silently changes the
                    // mapping.
                    DocumentSignatureInfo(
                        it.envelopeState.let { state ->
                            EnvelopeState.fromInt(state.ordinal)
                        },
                        it.signatureUrl
                    )
                }
        }
    }

    override suspend fun processWorkflowInstance(
        internalId: Long,
        actionId: String,
    ): DomainItem? {
        // A null result can also mean there is no organisation or the backend is not eBuilder.
        val organisation = globalDataRepository.queryOrganisation() ?: return null
        if(!organisation.isEbuilderBackend()) return null
        // Only process for eBuilder
        return eBuilderWorkflowRepository.processWorkflowInstance(internalId, actionId)
    }



    override fun shouldShowAllActivityTypes(): Boolean {
        // Throws IllegalStateException when neither a project id nor a current application id is
        // set. showBadgeOnActivityType returns false in that case instead.
        val moduleId = checkNotNull(credentials.projectId ?: GlobalState.currentApplicationId)
        val application = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.applicationQueries.getApplicationsById(moduleId)
        )
        // A missing application row counts as not CWM, so every activity type is shown.
        return application?.shortCode != "CWM"
    }

    override suspend fun shouldAddAssetsToCreateTypesOnly(): Boolean {
        // No organisation means false.
        val organisation = globalDataRepository.queryOrganisation() ?: return false
        return organisation.isEbuilderBackend()
    }
    
    override fun showBadgeOnActivityType(): Boolean {
        val moduleId = credentials.projectId ?: GlobalState.currentApplicationId ?: return false
        val application = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.applicationQueries.getApplicationsById(moduleId)
        )
        
        // Badge is shown for CWM applications whose parent app is not "EB"
        return application?.shortCode == "CWM" && application.parentAppId != "EB"
    }

}
