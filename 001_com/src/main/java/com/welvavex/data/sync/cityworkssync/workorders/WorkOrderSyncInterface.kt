/*
 * Declares three suspending operations. sync returns DomainItems, syncWorkorderForQueryIdAsync
 * returns an Int, and sync's temp flag defaults to false.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface WorkOrderSyncInterface {
	suspend fun sync(pelnetixService: PelnetixServiceInterface, userId: String, employeeSid: Int, temp: Boolean = false): List<DomainItem>
	suspend fun fetchAndPersistAttachments(pelnetixService: PelnetixServiceInterface, allWorkOrderDomainItems: List<DomainItem>)
	suspend fun syncWorkorderForQueryIdAsync(queryId: Int): Int
}
