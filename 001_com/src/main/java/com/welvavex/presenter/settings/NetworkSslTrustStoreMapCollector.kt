package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [FlowCollector] that maps a [GlobalPreference] value to a [String] value for the network SSL trust store.
 */
class NetworkSslTrustStoreMapCollector(
    private val unsafeFlow: FlowCollector<String?>,
) : FlowCollector<GlobalPreference?> {

    override suspend fun emit(value: GlobalPreference?) {
        // A missing preference and a null stored value both reach the downstream as null.
        unsafeFlow.emit(value?.value_)
    }
}
