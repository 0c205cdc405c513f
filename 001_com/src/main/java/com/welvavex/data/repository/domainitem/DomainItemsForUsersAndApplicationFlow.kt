/*
 * Turns a flow of domain item rows into display list items for one module. Each collect wraps the
 * downstream collector in DomainItemsForUsersAndApplicationCollector, which fetches work-order
 * feature info once per emitted list and drops rows that cannot be mapped.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForUsersAndApplication

internal class DomainItemsForUsersAndApplicationFlow(
	private val upstream: Flow<List<FindDomainItemsForUsersAndApplication>>,
	private val repository: DomainItemRepository,
	private val moduleId: String,
) : Flow<List<DomainItemListItem>> {
	override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
		upstream.collect(DomainItemsForUsersAndApplicationCollector(collector, repository, moduleId))
	}
}
