/*
 * Converts each emitted list of GetCaTaskIds rows into their caTaskId strings for the wrapped
 * collector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaTaskIds

import kotlinx.coroutines.flow.FlowCollector

internal class CaTaskIdMappingCollector<T>(private val unsafeFlow: FlowCollector<T>) :
    FlowCollector<List<GetCaTaskIds>> {
    override suspend fun emit(value: List<GetCaTaskIds>) {
        val caTaskIds = value.map { it.caTaskId.toString() }
        // The string list keeps the order and length of the input rows.
        unsafeFlow.emit(caTaskIds as T)
    }
}
