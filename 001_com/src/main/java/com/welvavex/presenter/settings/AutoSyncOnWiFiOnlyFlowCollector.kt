/*
 * Emits one boolean per row; a missing row or value defaults to false, and only "true" in any case
 * gives true.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AutoSyncOnWiFiOnlyFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<GlobalPreference?> {
    override suspend fun emit(value: GlobalPreference?) {
        val autoSyncOnWifiOnly = value?.value_?.toBoolean() ?: false
        downstream.emit(autoSyncOnWifiOnly)
    }
}
