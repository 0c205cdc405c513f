package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * Transforms the [GlobalPreference] items emitted by an upstream [Flow] into their string values
 * and [emit]s them to the downstream [Flow]
 *
 * @property collector the [FlowCollector] which collects the transformed values and [emit]s them downstream.
 */
class DirectoryServerUrlCollector<in T>(
    private val collector: FlowCollector<String?>
): FlowCollector<T> {

    /**
     * Emits the preference value of [value], or null if there is no preference, to [collector].
     *
     * @param value the value being emitted.
     */
    override suspend fun emit(value: T) {
        // Upstream must emit GlobalPreference or null. Null yields null, any other type throws
        // ClassCastException, and each item gives exactly one emission.
        collector.emit((value as GlobalPreference?)?.value_)
    }
}
