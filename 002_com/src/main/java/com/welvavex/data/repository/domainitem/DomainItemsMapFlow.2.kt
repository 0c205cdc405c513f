package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForUsersAndApplication

/**
 * Maps each list of domain item rows emitted by [flow] to display items.
 */
class DomainItemsMapFlow(
    private val flow: Flow<List<FindDomainItemsForUsersAndApplication>>,
    private val repository: DomainItemRepository,
    private val moduleId: String
) : Flow<List<DomainItemListItem>> {

    /**
     * Every collect call collects flow again through a new mapping collector, so the mapping work
     * repeats for each downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        flow.collect(DomainItemsMapFlowCollector(collector, repository, moduleId))
    }
}
