/*
 * Wraps a preference flow as a Flow<Boolean>; each collect call collects the upstream again and
 * converts each element with EnableConfigSyncOptionCollector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class EnableConfigSyncOptionFlow (
    private val upstream: Flow<GlobalPreference?>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            EnableConfigSyncOptionCollector(collector)
        )
    }
}
