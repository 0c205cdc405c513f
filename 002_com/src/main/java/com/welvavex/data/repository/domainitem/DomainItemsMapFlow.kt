/*
 * Exposes a source flow of domain item lists as a flow of display list items, doing the mapping
 * only when collected.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

class DomainItemsMapFlow(
    private val sourceFlow: Flow<List<DomainItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String
) : Flow<List<DomainItemListItem>> {
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        // Each collect call collects the source again, with a new mapping collector for that
        // subscriber.
        sourceFlow.collect(
            DomainItemsMapCollector(
                collector,
                repository,
                moduleId,
            ),
        )
    }
}
