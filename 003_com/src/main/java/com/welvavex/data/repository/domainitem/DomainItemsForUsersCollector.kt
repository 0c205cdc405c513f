package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForUsersAndApplication

/**
 * Loads work order feature info for the rows' type/status pairs, then emits the rows mapped
 * to display items, dropping those that map to null.
 */
internal class DomainItemsForUsersCollector(
    private val collector: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String
) : FlowCollector<List<FindDomainItemsForUsersAndApplication>> {
    override suspend fun emit(items: List<FindDomainItemsForUsersAndApplication>) {
        val pairs = items.map { it.domainitemtype_id to it.domainitemstatus_id }
        // Fetched once per emitted list for all rows' pairs together; duplicate pairs are not
        // removed.
        val featureInfoMap = repository.getWorkOrderFeatureInfo(moduleId, pairs)
        val result = items.mapNotNull {
            repository.mapDomainItemDisplayItem(it, featureInfoMap)
        }
        // Emitted even when empty, including when every row maps to null.
        collector.emit(result)
    }
}
