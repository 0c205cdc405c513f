/*
 * Turns a flow of GetCaViolationIds lists into a flow of string id lists by collecting the source
 * through CaViolationExternalIdsMapCollector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaViolationIds

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect re-collects source, turning each emitted list into strings.
 */
class CaViolationExternalIdsMapFlow(private val source: Flow<List<GetCaViolationIds>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(CaViolationExternalIdsMapCollector(collector))
    }
}
