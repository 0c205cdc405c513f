/*
 * Turns each emitted list of GetCaObjectIds rows into the string forms of their caObjectId values,
 * keeping the order, and forwards the result downstream.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaObjectIds

import kotlinx.coroutines.flow.FlowCollector

internal class ExternalDomainItemIdsCollector<T>(
    private val thisUnsafeFlow: FlowCollector<List<String>>
) : FlowCollector<List<GetCaObjectIds>> {
    override suspend fun emit(value: List<GetCaObjectIds>) {
        val items = value.map { it.caObjectId.toString() }
        thisUnsafeFlow.emit(items)
    }
}
