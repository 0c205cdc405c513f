/*
 * Turns a flow of GetWorkOrderIds lists into a flow of string id lists by collecting the source
 * through WorkOrderExternalIdsMapCollector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetWorkOrderIds

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect re-collects source, turning each emitted list into strings.
 */
class WorkOrderExternalIdsMapFlow(private val source: Flow<List<GetWorkOrderIds>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(WorkOrderExternalIdsMapCollector(collector))
    }
}
