/*
 * Sends each preference on as a Boolean: case-insensitive "true" is true, any other text is false,
 * and a null preference or value is true.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AutoSyncEnabledCollector<T>(private val collector: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as GlobalPreference?)?.value_?.toBoolean() ?: true)
    }
}
