/*
 * Turns each emitted batch of GetServiceRequestIds rows into their requestId values as strings,
 * keeping order, and forwards them to the wrapped collector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetServiceRequestIds
import kotlinx.coroutines.flow.FlowCollector

class ServiceRequestIdsMapCollector<T>(
    private val thisUnsafeFlow: FlowCollector<List<String>>
) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val response = value as List<GetServiceRequestIds>
        val res = response.map { it.requestId.toString() }
        thisUnsafeFlow.emit(res)
    }
}
