/*
 * Emits true to the wrapped collector only for case-insensitive "true" text, so null preferences,
 * null values and any other text give false.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AutoSyncOnWiFiOnlyCollector<T>(private val collector: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as GlobalPreference?)?.value_?.toBoolean() ?: false)
    }
}
