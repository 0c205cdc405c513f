package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForUsersAndApplication

/**
 * Turns each emitted list of domain item rows into display items, using the
 * work order feature info of the module, and passes the result downstream.
 */
internal class DomainItemListCollector(
    private val collector: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String,
) : FlowCollector<List<FindDomainItemsForUsersAndApplication>> {
    override suspend fun emit(value: List<FindDomainItemsForUsersAndApplication>) {
        // Looked up once per emitted list for all rows' type and status pairs, not once per row.
        val featureInfoMap = repository.getWorkOrderFeatureInfo(moduleId, value.map {
            Pair(
                it.domainitemtype_id,
                it.domainitemstatus_id
            )
        })
        // Rows mapped to null are dropped; an empty result is still emitted.
        val displayItems = value.mapNotNull { repository.mapDomainItemDisplayItem(it, featureInfoMap) }
        collector.emit(displayItems)
    }
}
