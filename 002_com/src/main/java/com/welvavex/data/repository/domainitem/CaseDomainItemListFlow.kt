/*
 * Wraps a source flow of domain item lists so that collecting it emits mapped display items; the
 * mapping runs per emission, inside a fresh CaseDomainItemListCollector for each collection.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

class CaseDomainItemListFlow(
    private val source: Flow<List<DomainItem>>,
    private val repository: DomainItemRepository,
) : Flow<List<DomainItemListItem>> {
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        source.collect(CaseDomainItemListCollector(downstream = collector, repository))
    }
}
