package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

/**
 * Implementations get the Pelnetix service on every call instead of holding one, so one instance
 * can push through whichever service it is given.
 */
interface InspectionPushInterface {
    suspend fun pushNewInspectionAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )

    suspend fun updateInspection(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )

    /**
     * Retrieves the new domain items.
     * @return A list of new domain items.
     */
    fun getNewDomainItems(): List<DomainItem>

    /**
     * Retrieves the domain items that has been modified locally but those changes has not been
     * synced to Pelnetix.
     * @return A list of updated domain items.
     */
    fun getUpdatedDomainItems(): List<DomainItem>

    /**
     * Takes no domain item, so the method itself must decide which inspections to remove.
     */
    suspend fun removeInspectionEntity(pelnetixService: PelnetixServiceInterface)

    /**
     * Unlinks inspection work activities in Pelnetix.
     */
    suspend fun unlinkInspectionWorkActivities(pelnetixService: PelnetixServiceInterface)
}
