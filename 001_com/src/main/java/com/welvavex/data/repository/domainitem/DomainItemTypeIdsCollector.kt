/*
 * Replaces each upstream list of DomainItemType with the list of their _id values, in the same
 * order.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector

import tables.workflow.DomainItemType

class DomainItemTypeIdsCollector<T>(
    private val downstream: FlowCollector<List<String>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast to List<DomainItemType> is unchecked; a wrong element type fails only inside
        // map.
        downstream.emit(
            (value as List<DomainItemType>).map { it._id }
        )
    }
}
