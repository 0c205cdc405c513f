package com.welvavex.data.repository.appchooser

import kotlinx.coroutines.flow.FlowCollector

import tables.FindDomainItemsForApplication

class SyncedDomainItemCountCollector<T>(
    private val thisUnsafeFlow: FlowCollector<Map<String, Int>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val items = value as List<FindDomainItemsForApplication>
        // Groups by the type prefix before "---" and counts the synced items of each group
        val result = items.groupBy { it.domainitemtype_id.split("---").first() }
            .mapValues { (_, itemsOfType) -> itemsOfType
                .count { it.sync_status == "SYNCED" } }
        // Types with no SYNCED item still appear with count 0. For example, ids "a---1", "a---2"
        // and "b" give keys "a" and "b".
        thisUnsafeFlow.emit(result)
    }
}
