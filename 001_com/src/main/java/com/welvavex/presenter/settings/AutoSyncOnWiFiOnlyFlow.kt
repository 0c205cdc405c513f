/*
 * Maps the preference stream to booleans; each collection runs the source through a fresh
 * AutoSyncOnWiFiOnlyFlowCollector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AutoSyncOnWiFiOnlyFlow(private val source: Flow<GlobalPreference?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AutoSyncOnWiFiOnlyFlowCollector(collector))
    }
}
