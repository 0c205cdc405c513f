package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * Transforms the [GlobalPreference] items emitted by an upstream [Flow] into long values and
 * [emit]s them to the downstream [Flow]
 *
 * @property collector the [FlowCollector] which collects the transformed values and [emit]s them downstream.
 */
class DownloadIntervalCollector<in T>(private val collector: FlowCollector<Long?>): FlowCollector<T> {

    /**
     * Emits the preference value of [value] parsed as a long, or null if it is missing or not a number, to [collector].
     *
     * @param value the value being emitted.
     */
    override suspend fun emit(value: T) {
        // Unparseable text gives null, the same as a missing preference: "30" gives 30, but "30s"
        // or " 30" give null. Non-GlobalPreference items throw.
        collector.emit((value as GlobalPreference?)?.value_?.toLongOrNull())
    }
}
