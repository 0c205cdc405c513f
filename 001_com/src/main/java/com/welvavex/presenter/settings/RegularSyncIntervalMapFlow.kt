package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [Flow] that maps a [GlobalPreference] value to a [Long] value for RegularSyncInterval.
 */
class RegularSyncIntervalMapFlow(private val flow: Flow<GlobalPreference?>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Each collect subscribes upstream anew; callers must handle null, since no default
        // interval is applied here.
        flow.collect(
            RegularSyncIntervalMapCollector(
                unsafeFlow = collector,
            ),
        )
    }
}
