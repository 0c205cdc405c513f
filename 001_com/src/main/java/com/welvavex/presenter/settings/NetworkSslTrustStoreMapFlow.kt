package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [Flow] that maps a [GlobalPreference] value to a [String] value for the network SSL trust store.
 */
class NetworkSslTrustStoreMapFlow(private val flow: Flow<GlobalPreference?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts a fresh upstream collection with a new wrapper, so collectors share
        // no state.
        flow.collect(
            NetworkSslTrustStoreMapCollector(
                unsafeFlow = collector,
            ),
        )
    }
}
