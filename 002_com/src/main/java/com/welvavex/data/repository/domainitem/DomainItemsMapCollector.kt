/*
 * Turns each emitted list of domain items into display list items. It fetches feature info once
 * per list, maps each item through the repository and emits the mapped list downstream.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.kmp.util.info
import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

class DomainItemsMapCollector(
    private val collector: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String
) : FlowCollector<List<DomainItem>> {
    override suspend fun emit(value: List<DomainItem>) {
        info("collect domain item entities ${value.size}")
        // One lookup per emission covers all distinct type/status pairs.
        val featureInfoMap = repository.getWorkOrderFeatureInfo(moduleId, value.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) }.toSet())
        // Items the repository maps to null are dropped, so the emitted list can be shorter than
        // the input list.
        val entities = value.mapNotNull { repository.mapDomainItemDisplayItem(it, featureInfoMap) }
        collector.emit(entities)
    }
}
