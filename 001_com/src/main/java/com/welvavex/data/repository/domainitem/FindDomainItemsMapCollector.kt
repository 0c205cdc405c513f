/*
 * Turns each emitted list of query rows into display list items for one module and passes them
 * downstream. Feature info is fetched once per list from the rows' type and status pairs, then
 * reused for every row's mapping.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForApplication

internal class FindDomainItemsMapCollector(
    private val downstream: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String?,
) : FlowCollector<List<FindDomainItemsForApplication>> {

    override suspend fun emit(value: List<FindDomainItemsForApplication>) {
        // A null module id is passed on as an empty string.
        val moduleId = this.moduleId ?: ""
        val typeIds = value.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) }
        val wofkOrderDomainItemFeatureInfo =
            repository.getWorkOrderFeatureInfo(moduleId = moduleId, domainItemTypeAndStatuses = typeIds)

        val transAsList = value.map { item ->
            repository.mapDomainItemDisplayItem(item, wofkOrderDomainItemFeatureInfo)
        }

        // Rows whose mapping returns null are dropped, so the emitted list can be shorter than the
        // input.
        downstream.emit(transAsList.filterNotNull())
    }
}
