/*
 * Turns each emitted batch of GetInspectionIds rows into inspectionId strings, in order, and
 * forwards that list to the wrapped collector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetInspectionIds
import kotlinx.coroutines.flow.FlowCollector

class InspectionIdsMapCollector<T>(
    private val thisUnsafeFlow: FlowCollector<List<String>>
) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val response = value as List<GetInspectionIds>
        val res = response.map { it.inspectionId.toString() }
        thisUnsafeFlow.emit(res)
    }
}
