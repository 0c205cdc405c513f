/*
 * Sits between a row flow and a list-item collector: every batch makes one feature-info lookup
 * covering all its (type, status) pairs, then maps each row against that shared map and forwards
 * the result.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForApplication

/** Maps each emitted list of domain item rows to list items and passes the result downstream. */
class DomainItemMappingCollector(
    private val downstream: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String?,
) : FlowCollector<List<FindDomainItemsForApplication>> {
    override suspend fun emit(value: List<FindDomainItemsForApplication>) {
        val mid = moduleId.orEmpty()
        val featureInfoMap =
            repository.getWorkOrderFeatureInfo(mid, value.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) })
        // Rows the repository maps to null are dropped, so the forwarded list can be shorter than
        // the batch.
        val mappedList = value.mapNotNull { domainItemEntity: FindDomainItemsForApplication ->
            repository.mapDomainItemDisplayItem(domainItemEntity, featureInfoMap)
        }
        downstream.emit(mappedList)
    }
}
