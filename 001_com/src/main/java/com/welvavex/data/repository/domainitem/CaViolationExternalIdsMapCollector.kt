/*
 * Passes GetCaViolationIds rows to a collector of string ids, turning each row's caViolationId
 * into text before the list goes downstream.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaViolationIds

import kotlinx.coroutines.flow.FlowCollector

class CaViolationExternalIdsMapCollector(private val downstream: FlowCollector<List<String>>) :
    FlowCollector<List<GetCaViolationIds>> {

        /**
         * Empty lists are still forwarded; id order and count are kept unchanged.
         */
        override suspend fun emit(value: List<GetCaViolationIds>) {
            downstream.emit(value.map { it.caViolationId.toString() })
        }
}
