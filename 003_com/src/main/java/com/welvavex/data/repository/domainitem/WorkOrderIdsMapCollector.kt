/*
 * Turns each emitted batch of GetWorkOrderIds rows into workOrderSid strings, keeping order, and
 * passes the list to the wrapped collector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetWorkOrderIds
import kotlinx.coroutines.flow.FlowCollector

class WorkOrderIdsMapCollector<T>(
    private val thisUnsafeFlow: FlowCollector<List<String>>
) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val response = value as List<GetWorkOrderIds>
        val res = response.map { it.workOrderSid.toString() }
        thisUnsafeFlow.emit(res)
    }
}
