package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [FlowCollector] that maps a [GlobalPreference] value to a [String] value for the network SSL trust store type.
 */
class NetworkSslTrustStoreTypeMapCollector(
    private val unsafeFlow: FlowCollector<String?>,
) : FlowCollector<GlobalPreference?> {

    override suspend fun emit(value: GlobalPreference?) {
        // The stored text is passed on as is; a null preference or value emits null, with no
        // default.
        unsafeFlow.emit(value?.value_)
    }
}
