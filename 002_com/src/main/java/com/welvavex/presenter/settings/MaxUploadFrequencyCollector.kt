/*
 * Forwards each upstream GlobalPreference downstream as its value parsed to a Long, or null.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class MaxUploadFrequencyCollector<T>(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preference = value as GlobalPreference?
        val frequencyValue = preference?.value_?.toLongOrNull()
        downstream.emit(frequencyValue)
    }
}
