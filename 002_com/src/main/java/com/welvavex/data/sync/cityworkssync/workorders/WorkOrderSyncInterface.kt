/*
 * Declares suspending work order sync against a Pelnetix service. sync takes a user id and
 * employee sid and returns DomainItem records, attachments are fetched for given items, and a
 * query id yields an Int.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface WorkOrderSyncInterface {
    suspend fun sync(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean = false
    ): List<DomainItem>

    suspend fun fetchAndPersistAttachments(pelnetixService: PelnetixServiceInterface,
                                           allWorkOrderDomainItems: List<DomainItem>)

    suspend fun syncWorkorderForQueryIdAsync(queryId: Int): Int
}
