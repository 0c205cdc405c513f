/*
 * Declares the work order push contract: lists of new and updated DomainItem records, plus
 * suspending calls that send one item through a Pelnetix service, where isCreate defaults to
 * false.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface WorkOrderPushInterface {
    val newDomainItems: List<DomainItem>

    val updatedDomainItems: List<DomainItem>

    suspend fun pushNewWorkOrderAndUpdateLocal(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem)

    suspend fun updateWorkOrder(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem, isCreate: Boolean = false)
}
