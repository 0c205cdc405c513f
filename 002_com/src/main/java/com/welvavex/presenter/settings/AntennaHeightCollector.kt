/*
 * Converts each emitted preference's text to a Double for the wrapped collector; a null
 * preference, null value or unparseable text such as "abc" gives 0.0.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AntennaHeightCollector<T>(private val collector: FlowCollector<Double>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as GlobalPreference?)?.value_?.toDoubleOrNull() ?: 0.0)
    }
}
