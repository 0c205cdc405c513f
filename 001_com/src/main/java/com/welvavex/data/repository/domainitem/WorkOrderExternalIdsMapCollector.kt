/*
 * Passes GetWorkOrderIds rows to a collector of string ids, turning each row's workOrderSid into
 * text before the list goes downstream.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetWorkOrderIds

import kotlinx.coroutines.flow.FlowCollector

class WorkOrderExternalIdsMapCollector(private val downstream: FlowCollector<List<String>>) :
    FlowCollector<List<GetWorkOrderIds>> {

        /**
         * Empty lists are still forwarded; id order and count are kept unchanged.
         */
        override suspend fun emit(value: List<GetWorkOrderIds>) {
            downstream.emit(value.map { it.workOrderSid.toString() })
        }
}
