package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [Flow] that maps a [GlobalPreference] value to a [String] value for the network SSL trust store type.
 */
class NetworkSslTrustStoreTypeMapFlow(private val flow: Flow<GlobalPreference?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect subscribes to the upstream again with a new wrapper, emitting exactly one
        // string per upstream value.
        flow.collect(
            NetworkSslTrustStoreTypeMapCollector(
                unsafeFlow = collector,
            ),
        )
    }
}
