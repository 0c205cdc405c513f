/*
 * Declares service request sync: a full sync that returns domain items, an attachment fetch for
 * such items, and a sync by query id.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface

import tables.DomainItem

interface ServiceRequestSyncInterface {
    suspend fun sync(pelnetixService: PelnetixServiceInterface, userId: String, employeeSid: Int, temp: Boolean = false): List<DomainItem>
    suspend fun fetchAndPersistAttachments(allServiceRequestDomainItems: List<DomainItem>)
    suspend fun syncSRForQueryIdAsync(queryId: Int): Int?
}
