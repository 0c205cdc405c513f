package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * Transforms the [GlobalPreference] items emitted by an upstream [Flow] into long values and
 * [emit]s them to the downstream [Flow]
 *
 * @property collector the [FlowCollector] which collects the transformed values and [emit]s them downstream.
 */
class MaxUploadFrequencyCollector<in T>(private val collector: FlowCollector<Long?>): FlowCollector<T> {

    /**
     * Emits the preference value of [value] parsed as a long, or null if it is missing or not a number, to [collector].
     *
     * @param value the value being emitted.
     */
    override suspend fun emit(value: T) {
        // toLongOrNull gives 15 for "15" but null for "1.5" or text beyond the Long range.
        // Non-GlobalPreference items throw ClassCastException.
        collector.emit((value as GlobalPreference?)?.value_?.toLongOrNull())
    }
}
