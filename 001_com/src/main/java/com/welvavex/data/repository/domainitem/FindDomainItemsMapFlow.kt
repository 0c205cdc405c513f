/*
 * Cold flow that wraps a flow of query-row lists and, on each collection, sends every list through
 * a FindDomainItemsMapCollector into the caller's collector.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForApplication

internal class FindDomainItemsMapFlow(
    private val source: Flow<List<FindDomainItemsForApplication>>,
    private val repository: DomainItemRepository,
    private val moduleId: String?,
) : Flow<List<DomainItemListItem>> {
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        // Each collection subscribes to source anew; nothing is cached between collectors.
        source.collect(
            FindDomainItemsMapCollector(
                downstream = collector,
                repository = repository,
                moduleId = moduleId,
            ),
        )
    }
}
