/*
 * Passes along each global preference's stored string, or null when the preference itself is null.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class ThemeCollector (val collector: FlowCollector<String?>) : FlowCollector<GlobalPreference?> {
    override suspend fun emit(value: GlobalPreference?) {
        collector.emit (value?.value_)
    }
}
