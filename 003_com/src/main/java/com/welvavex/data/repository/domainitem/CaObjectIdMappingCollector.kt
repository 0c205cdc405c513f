/*
 * Converts each emitted list of GetCaObjectIds rows into their caObjectId strings for the wrapped
 * collector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaObjectIds

import kotlinx.coroutines.flow.FlowCollector

internal class CaObjectIdMappingCollector<T>(private val unsafeFlow: FlowCollector<T>) :
    FlowCollector<List<GetCaObjectIds>> {
    override suspend fun emit(value: List<GetCaObjectIds>) {
        val caObjectIds = value.map { it.caObjectId.toString() }
        // This cast is unchecked, so T must accept a List<String>.
        unsafeFlow.emit(caObjectIds as T)
    }
}
