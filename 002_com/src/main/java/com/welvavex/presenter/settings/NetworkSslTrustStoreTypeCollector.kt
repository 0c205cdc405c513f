/*
 * Forwards the value text of each upstream GlobalPreference downstream with no parsing, or null
 * when absent.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class NetworkSslTrustStoreTypeCollector<T>(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any other element type.
        val preference = value as GlobalPreference?
        val trustStoreValue = preference?.value_
        downstream.emit(trustStoreValue)
    }
}
