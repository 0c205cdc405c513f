/*
 * Turns a flow of GetCaTaskIds lists into a flow of string id lists by collecting the source
 * through CaTaskExternalIdsMapCollector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaTaskIds

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect re-collects source, turning each emitted list into strings.
 */
class CaTaskExternalIdsMapFlow(private val source: Flow<List<GetCaTaskIds>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(CaTaskExternalIdsMapCollector(collector))
    }
}
