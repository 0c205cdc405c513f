/*
 * Emits one double downstream per incoming row; a null row, a null value or unparseable text such
 * as "abc" becomes 0.0.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AntennaHeightFlowCollector(private val downstream: FlowCollector<Double>) : FlowCollector<GlobalPreference?> {
    override suspend fun emit(value: GlobalPreference?) {
        val height = value?.value_?.toDoubleOrNull() ?: 0.0
        downstream.emit(height)
    }
}
