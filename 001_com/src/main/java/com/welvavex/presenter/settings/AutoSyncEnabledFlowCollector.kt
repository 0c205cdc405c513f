/*
 * Emits one boolean per row: a missing row or value means true; otherwise only case-insensitive
 * "true" yields true, so "1" gives false.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AutoSyncEnabledFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<GlobalPreference?> {
    override suspend fun emit(value: GlobalPreference?) {
        val autoSyncUnfinishedData = value?.value_?.toBoolean() ?: true
        downstream.emit(autoSyncUnfinishedData)
    }
}
