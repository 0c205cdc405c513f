/*
 * Emits one boolean per row, defaulting to false when the row or its value is null; only
 * case-insensitive "true" gives true.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class CacheClearedFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<GlobalPreference?> {
    override suspend fun emit(value: GlobalPreference?) {
        val isCacheCleared = value?.value_?.toBoolean() ?: false
        downstream.emit(isCacheCleared)
    }
}
