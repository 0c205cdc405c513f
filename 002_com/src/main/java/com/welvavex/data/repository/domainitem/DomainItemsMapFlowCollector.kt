/*
 * Converts each batch of domain item rows into display items, looking up feature info once per
 * batch and passing the mapped list downstream.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForUsersAndApplication

class DomainItemsMapFlowCollector(
    private val collector: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String
) : FlowCollector<List<FindDomainItemsForUsersAndApplication>> {

    override suspend fun emit(value: List<FindDomainItemsForUsersAndApplication>) {
        val domainItemEntities = value
        // One lookup per batch, keyed by each row's type and status ids, so the per-row mapping
        // reuses this map.
        val featureInfoMap = repository.getWorkOrderFeatureInfo(moduleId, domainItemEntities.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) })
        // Rows the repository maps to null are dropped, so the emitted list can be shorter than
        // the batch.
        val items = domainItemEntities.mapNotNull { domainItemEntity ->
            repository.mapDomainItemDisplayItem(domainItemEntity, featureInfoMap)
        }
        collector.emit(items)
    }
}
