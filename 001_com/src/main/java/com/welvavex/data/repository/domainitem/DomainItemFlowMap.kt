/*
 * Wraps an upstream flow so that each value it emits reaches the collector as a nullable
 * DomainItemDisplayItem, mapped by DomainItemFlowMapCollector.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DomainItemFlowMap<T>(
    private val upstream: Flow<T>
) : Flow<DomainItemDisplayItem?> {
    override suspend fun collect(collector: FlowCollector<DomainItemDisplayItem?>) {
        upstream.collect(DomainItemFlowMapCollector(collector))
    }
}
