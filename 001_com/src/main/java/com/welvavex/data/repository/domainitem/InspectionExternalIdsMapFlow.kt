/*
 * Turns a flow of GetInspectionIds lists into a flow of string id lists by collecting the source
 * through InspectionExternalIdsMapCollector.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetInspectionIds

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect re-collects source, turning each emitted list into strings.
 */
class InspectionExternalIdsMapFlow(private val source: Flow<List<GetInspectionIds>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(InspectionExternalIdsMapCollector(collector))
    }
}
