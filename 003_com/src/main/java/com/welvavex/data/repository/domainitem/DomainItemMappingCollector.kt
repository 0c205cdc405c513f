/*
 * Maps each upstream batch of DomainItem entities to display list items, looking up feature info
 * once per batch and forwarding the mapped batch downstream.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.kmp.util.info
import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

internal class DomainItemMappingCollector(
    private val downstream: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String,
) : FlowCollector<List<DomainItem>> {
    override suspend fun emit(value: List<DomainItem>) {
        info("collect domain item entities ${value.size}")
        val subtypeAndStatusIds = value.map { it.domainitemtype_id to it.domainitemstatus_id }.toSet()
        val featureInfoMap = repository.getWorkOrderFeatureInfo(moduleId, subtypeAndStatusIds)
        // Entities the repository maps to null are dropped, so the emitted list can be shorter
        // than the input.
        val mappedItems = value.mapNotNull { repository.mapDomainItemDisplayItem(it, featureInfoMap) }
        downstream.emit(mappedItems)
    }
}
