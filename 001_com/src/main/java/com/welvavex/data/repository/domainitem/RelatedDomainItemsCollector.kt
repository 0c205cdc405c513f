/*
 * Regroups each emitted list of child rows by parent attribute definition, wraps every row as a
 * display item, and passes the map downstream.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.FindChildrenWithParentAttributeByDomainItemId

internal class RelatedDomainItemsCollector<T>(private val downstream: FlowCollector<Map<*, List<DomainItemDisplayItem>>>) :
    FlowCollector<List<FindChildrenWithParentAttributeByDomainItemId>> {
    override suspend fun emit(value: List<FindChildrenWithParentAttributeByDomainItemId>) {
        // Lists keep input order, and an empty input emits an empty map.
        value.groupBy({ it.parentAttributeDefinition }) { domainItem -> DomainItemDisplayItem(domainItem.toDomainItemData()) }
            .run {
                downstream.emit(this)
            }
    }
}
