/*
 * Maps each upstream GlobalPreference to a non-null Boolean and forwards it downstream.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class OnScreenKeyboardCollector<T>(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preference = value as GlobalPreference?
        // Disabled when the preference is missing
        val onScreenValue = preference?.value_?.toBoolean() ?: false
        downstream.emit(onScreenValue)
    }
}
