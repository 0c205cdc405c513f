/*
 * Replaces each emitted list of DomainItemType rows with their _id strings, kept in the same
 * order, and forwards that list downstream.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector

import tables.workflow.DomainItemType

internal class DomainItemTypeStateFlowCollector<T>(
    private val thisUnsafeFlow: FlowCollector<List<String>>
) : FlowCollector<List<DomainItemType>> {
    override suspend fun emit(value: List<DomainItemType>) {
        val items = value.map { it._id }
        thisUnsafeFlow.emit(items)
    }
}
