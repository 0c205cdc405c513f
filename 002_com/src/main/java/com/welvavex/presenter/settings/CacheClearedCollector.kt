/*
 * Emits true only when the preference text reads "true" in any case, so a null preference, a null
 * value or "yes" gives false.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class CacheClearedCollector<T>(private val collector: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as GlobalPreference?)?.value_?.toBoolean() ?: false)
    }
}
