/*
 * Maps each batch of domain item entities from an upstream flow into display items and emits the
 * result downstream, making one feature info lookup per batch.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.kmp.util.info
import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

class DomainItemsMapCollector(
    private val downstream: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String
) : FlowCollector<List<DomainItem>> {
    override suspend fun emit(value: List<DomainItem>) {
        info("collect domain item entities ${value.size}")
        // Duplicate type and status pairs collapse, so ten items sharing one pair send one pair to
        // the lookup.
        val typeIdStatusIdPairs = value.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) }.toSet()
        val featureInfoMap = repository.getWorkOrderFeatureInfo(
            moduleId,
            typeIdStatusIdPairs
        )
        // Items the repository maps to null are dropped, so the output can be shorter than the
        // input. An empty input still emits an empty list.
        val mapped = value.mapNotNull { domainItem ->
            repository.mapDomainItemDisplayItem(domainItem, featureInfoMap)
        }
        downstream.emit(mapped)
    }
}
