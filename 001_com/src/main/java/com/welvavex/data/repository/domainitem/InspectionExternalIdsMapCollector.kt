/*
 * Passes GetInspectionIds rows to a collector of string ids, turning each row's inspectionId into
 * text before the list goes downstream.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetInspectionIds

import kotlinx.coroutines.flow.FlowCollector

class InspectionExternalIdsMapCollector(private val downstream: FlowCollector<List<String>>) :
    FlowCollector<List<GetInspectionIds>> {

        /**
         * Empty lists are still forwarded; id order and count are kept unchanged.
         */
        override suspend fun emit(value: List<GetInspectionIds>) {
            downstream.emit(value.map { it.inspectionId.toString() })
        }
}
