/*
 * Converts each emitted list of DomainItem into display list items, mapping every item through the
 * repository without feature info, and passes the resulting list downstream.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

class CaseDomainItemListCollector<T>(
    private val downstream: FlowCollector<List<DomainItemListItem>>,
    private val repository: DomainItemRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is treated as a list of DomainItem, so the upstream flow must emit only such lists.
        val domainItemList = value as List<DomainItem>
        // Items that cannot be mapped to a list item are dropped
        val result: List<DomainItemListItem> = domainItemList.mapNotNull { domainItem ->
            repository.mapDomainItemDisplayItem(
                domainItem = domainItem,
                featureInfoMap = null
            )
        }

        downstream.emit(value = result)
    }
}
