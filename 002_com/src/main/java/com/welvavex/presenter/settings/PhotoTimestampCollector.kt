/*
 * Forwards each upstream GlobalPreference downstream as a non-null Boolean flag.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class PhotoTimestampCollector<T>(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preference = value as GlobalPreference?
        // Enabled when the preference is missing
        val photoValue = preference?.value_?.toBoolean() ?: true
        downstream.emit(photoValue)
    }
}
