/*
 * Turns each nullable GlobalPreference from upstream into its value parsed as Long, casting each
 * incoming item to GlobalPreference.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class RegularSyncIntervalCollector<T>(
    private val downstream: FlowCollector<Long?>
) :FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preference = value as GlobalPreference?
        val db_value = preference?.value_
        // A missing row or non-numeric text emits null, while "15" emits 15.
        return downstream.emit(db_value?.toLongOrNull())
    }
}
