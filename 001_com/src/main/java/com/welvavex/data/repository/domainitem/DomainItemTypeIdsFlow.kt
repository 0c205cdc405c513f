/*
 * Adapts an upstream flow into a flow of id lists by collecting it through
 * DomainItemTypeIdsCollector, one list per emission.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DomainItemTypeIdsFlow<T>(
    private val upstream: Flow<T>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(DomainItemTypeIdsCollector(collector))
    }
}
