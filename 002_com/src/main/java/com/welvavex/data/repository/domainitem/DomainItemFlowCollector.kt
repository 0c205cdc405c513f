package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector

import tables.DomainItem

internal class DomainItemFlowCollector<T>(
    private val thisUnsafeFlow: FlowCollector<DomainItemDisplayItem?>
) : FlowCollector<DomainItem?> {
    /**
     * A null item passes through as null, so downstream still receives an emission.
     */
    override suspend fun emit(value: DomainItem?) {
        val items = value?.let {
            DomainItemDisplayItem(it.toDomainItemData())
        }
        thisUnsafeFlow.emit(items)
    }
}
