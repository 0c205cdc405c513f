/*
 * Declares two suspending operations on a DomainItem through a PelnetixServiceInterface, plus
 * read-only lists of updated and new domain items.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface WorkOrderPushInterface {

	val updatedDomainItems: List<DomainItem>
	val newDomainItems: List<DomainItem>
	/**
	 * isCreate defaults to false when omitted.
	 */
	suspend fun updateWorkOrder(
		pelnetixService: PelnetixServiceInterface, domainItem: DomainItem,
		isCreate: Boolean = false
	)

	suspend fun pushNewWorkOrderAndUpdateLocal(
		pelnetixService: PelnetixServiceInterface,
		domainItem: DomainItem
	)
}
