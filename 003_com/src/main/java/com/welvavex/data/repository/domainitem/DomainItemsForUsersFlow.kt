package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForUsersAndApplication

/** Maps each emitted list of domain item rows to display list items for the given module. */
internal class DomainItemsForUsersFlow(
    private val flow: Flow<List<FindDomainItemsForUsersAndApplication>>,
    private val repository: DomainItemRepository,
    private val moduleId: String
) : Flow<List<DomainItemListItem>> {
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        // Each collection wraps its own downstream collector, so every list from upstream produces
        // exactly one mapped list downstream.
        flow.collect(DomainItemsForUsersCollector(collector, repository, moduleId))
    }
}
