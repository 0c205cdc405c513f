package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [FlowCollector] that maps a [GlobalPreference] value to a [Long] value for RegularSyncInterval.
 */
class RegularSyncIntervalMapCollector(
    private val unsafeFlow: FlowCollector<Long?>,
) : FlowCollector<GlobalPreference?> {

    override suspend fun emit(value: GlobalPreference?) {
        // Non-numeric or out-of-range text emits null instead of throwing; for example "300" gives
        // 300, "5m" null.
        unsafeFlow.emit(value?.value_?.toLongOrNull())
    }
}
