/*
 * Turns each emitted batch of GetCaViolationIds rows into caViolationId strings, in order, for the
 * wrapped collector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaViolationIds
import kotlinx.coroutines.flow.FlowCollector

class CaViolationIdsMapCollector<T>(
    private val thisUnsafeFlow: FlowCollector<List<String>>
) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Emitted values must be such row lists.
        val response = value as List<GetCaViolationIds>
        val res = response.map { it.caViolationId.toString() }
        thisUnsafeFlow.emit(res)
    }
}
