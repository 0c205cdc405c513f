/*
 * Declares the inspection pull side. It fetches inspection ids for a query, taking unsynced local
 * item ids into account, and syncs by query id. It also runs a full sync for a user and employee
 * that returns DomainItems, and persists attachments for those items.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface InspectionSyncInterface {

    suspend fun fetchInspectionIdsForQueryId(
        pelnetixService: PelnetixServiceInterface,
        employeeSid: Int,
        queryId: Int,
        unSyncedInspectionDomainItemIds: List<Int>
    ): List<Int>

    suspend fun syncInspectionForQueryIdAsync(queryId: Int): Int?

    suspend fun sync(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean = false,
    ): List<DomainItem>

    suspend fun persistInspectionAttachments(allInspectionDomainItems: List<DomainItem>)
}
