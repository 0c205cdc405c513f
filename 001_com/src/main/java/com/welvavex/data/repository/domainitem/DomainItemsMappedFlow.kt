/*
 * Cold flow that turns entity lists into display item lists by collecting the upstream through a
 * DomainItemsMapCollector. Each collect call starts a new upstream collection with its own
 * collector.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

class DomainItemsMappedFlow(
    private val upstream: Flow<List<DomainItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String
) : Flow<List<DomainItemListItem>> {
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        upstream.collect(
            DomainItemsMapCollector(
                downstream = collector,
                repository = repository,
                moduleId = moduleId
            )
        )
    }
}
