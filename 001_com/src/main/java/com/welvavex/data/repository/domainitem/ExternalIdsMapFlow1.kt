/*
 * Each collection of this flow collects the source, handing its emissions to
 * ExternalIdsMapCollector1, which wraps the downstream collector.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExternalIdsMapFlow1(private val source: Flow<List<String>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // A new wrapper is built for every collect call.
        source.collect(ExternalIdsMapCollector1(collector))
    }
}
