/*
 * Maps the preference stream to booleans; each collect call wraps the caller's collector in
 * AutoSyncEnabledFlowCollector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AutoSyncEnabledFlow(private val source: Flow<GlobalPreference?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AutoSyncEnabledFlowCollector(collector))
    }
}
