/*
 * Converts each global preference into a Boolean flag for the downstream collector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class UseWelvavexMobileManagerCollector (val collector: FlowCollector<Boolean>) : FlowCollector<GlobalPreference?> {
    override suspend fun emit(value: GlobalPreference?) {
        // A null preference or value gives false; only "true", ignoring case, gives true.
        val useTMM  = value?.value_?.toBoolean () ?: false
        collector.emit (useTMM)
    }
}
