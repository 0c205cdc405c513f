/*
 * Passes each upstream GlobalPreference's raw value text downstream unchanged; a missing
 * preference passes null.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class NetworkSslTrustStoreCollector<T>(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An element of any other type throws ClassCastException here.
        val preference = value as GlobalPreference?
        val trustStoreValue = preference?.value_
        downstream.emit(trustStoreValue)
    }
}
