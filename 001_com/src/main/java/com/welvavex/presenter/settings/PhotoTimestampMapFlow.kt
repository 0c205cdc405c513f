package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * A [Flow] that maps a [GlobalPreference] value to a [Boolean] value for PhotoTimestamp.
 */
class PhotoTimestampMapFlow(private val flow: Flow<GlobalPreference?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes upstream anew; every upstream emission yields exactly one
        // Boolean, with nulls mapped to true.
        flow.collect(
            PhotoTimestampMapCollector(
                unsafeFlow = collector,
            ),
        )
    }
}
