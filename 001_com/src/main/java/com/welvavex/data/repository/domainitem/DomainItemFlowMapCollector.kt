/*
 * Converts each upstream value into a DomainItemDisplayItem built from its domain item data, or
 * null when the value is null.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector

import tables.DomainItem

class DomainItemFlowMapCollector<T>(
    private val downstream: FlowCollector<DomainItemDisplayItem?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream must emit DomainItem or null; any other value makes the cast throw.
        downstream.emit(
            (value as DomainItem?)?.let { domainItem ->
                DomainItemDisplayItem(domainItem.toDomainItemData())
            }
        )
    }
}
