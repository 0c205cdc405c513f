package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

/**
 * Pushes local work order changes to Pelnetix and reconciles local domain items with the results.
 */
interface WorkOrderPushInterface {
    /**
     * isCreate defaults to false, so callers that omit it get the update path.
     */
    suspend fun updateWorkOrder(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
        isCreate: Boolean = false,
    )

    val newDomainItems: List<DomainItem>
    suspend fun pushNewWorkOrderAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )


    val updatedDomainItems: List<DomainItem>

    /**
     * Takes only the service, so the entities to remove must come from the implementation's own
     * state.
     */
    suspend fun removeWorkOrderEntities(pelnetixService: PelnetixServiceInterface)

    /**
     * Unlinks the work order activities.
     * @param pelnetixService Pelnetix service instance
     */
    suspend fun unlinkWOWorkActivities(pelnetixService: PelnetixServiceInterface)
}
