package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [FlowCollector] that maps a [GlobalPreference] value to a [Boolean] value for On-Screen Keyboard.
 */
class OnScreenKeyboardMapCollector(
    private val unsafeFlow: FlowCollector<Boolean>,
) : FlowCollector<GlobalPreference?> {

    override suspend fun emit(value: GlobalPreference?) {
        // Only a case-insensitive "true" yields true; "yes", "1" or a missing preference yield
        // false.
        unsafeFlow.emit(value?.value_?.toBoolean() ?: false)
    }
}
