/*
 * Builds list items lazily from a row flow: each collect subscribes upstream once and wraps the
 * caller's collector in a DomainItemMappingCollector, which maps every emitted batch.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForApplication

class DomainItemMappingFlow(
    private val upstream: Flow<List<FindDomainItemsForApplication>>,
    private val repository: DomainItemRepository,
    private val moduleId: String?,
) : Flow<List<DomainItemListItem>> {
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        upstream.collect(DomainItemMappingCollector(collector, repository, moduleId))
    }
}
