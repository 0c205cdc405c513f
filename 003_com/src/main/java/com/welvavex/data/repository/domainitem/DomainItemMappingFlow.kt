/*
 * Wraps a flow of DomainItem lists so that collecting it collects the source through
 * DomainItemMappingCollector, which converts each batch to display items for moduleId.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

internal class DomainItemMappingFlow(
    private val source: Flow<List<DomainItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String,
) : Flow<List<DomainItemListItem>> {
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        source.collect(DomainItemMappingCollector(collector, repository, moduleId))
    }
}
