package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

/**
 * Every push call takes the PelnetixServiceInterface as an argument instead of holding one, so
 * the caller picks the service instance per call.
 */
interface ServiceRequestPushInterface {
    /**
     * These two queries are not suspend functions, unlike the push calls below.
     */
    fun getNewDomainItems(): List<DomainItem>
    fun getUpdatedDomainItems(): List<DomainItem>
    suspend fun updateServiceRequest(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
    )

    suspend fun pushNewServiceRequestAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )

    suspend fun updateServiceRequestCoordinates(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
    )

    suspend fun updateServiceRequestCallerInfo(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )

    /**
     * Removes service request entities.
     */
    suspend fun removeServiceRequestEntities(
        pelnetixService: PelnetixServiceInterface,
    )

    /**
     * Unlinks Service Request Work Activities.
     */
    suspend fun unlinkSRWorkActivities(
        pelnetixService: PelnetixServiceInterface
    )
}
