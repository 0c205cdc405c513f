/*
 * Passes GetCaTaskIds rows to a collector of string ids, turning each row's caTaskId into text
 * before the list goes downstream.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaTaskIds

import kotlinx.coroutines.flow.FlowCollector

class CaTaskExternalIdsMapCollector(private val downstream: FlowCollector<List<String>>) :
    FlowCollector<List<GetCaTaskIds>> {

        /**
         * Empty lists are still forwarded; id order and count are kept unchanged.
         */
        override suspend fun emit(value: List<GetCaTaskIds>) {
            downstream.emit(value.map { it.caTaskId.toString() })
        }
}
