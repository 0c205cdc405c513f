package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [Flow] that maps a [GlobalPreference] value to a [Boolean] value for On-Screen Keyboard.
 */
class OnScreenKeyboardMapFlow(private val flow: Flow<GlobalPreference?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes upstream anew; unlike the photo timestamp flow, a missing
        // preference maps to false here.
        flow.collect(
            OnScreenKeyboardMapCollector(
                unsafeFlow = collector,
            ),
        )
    }
}
