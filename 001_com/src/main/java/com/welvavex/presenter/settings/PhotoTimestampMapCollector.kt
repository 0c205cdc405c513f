package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [FlowCollector] that maps a [GlobalPreference] value to a [Boolean] value for PhotoTimestamp.
 */
class PhotoTimestampMapCollector(
    private val unsafeFlow: FlowCollector<Boolean>,
) : FlowCollector<GlobalPreference?> {

    override suspend fun emit(value: GlobalPreference?) {
        // An absent preference or null value defaults to true, but unparseable text like "yes"
        // gives false.
        unsafeFlow.emit(value?.value_?.toBoolean() ?: true)
    }
}
