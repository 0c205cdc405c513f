package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

/**
 * Transforms the [GlobalPreference] items emitted by an upstream [Flow] into boolean values and
 * [emit]s them to the downstream [Flow]
 *
 * @property collector the [FlowCollector] which collects the transformed values and [emit]s them downstream.
 */
class EnableWelvavexConnectLoginCollector<in T>(private val collector: FlowCollector<Boolean>): FlowCollector<T> {

    /**
     * Emits the preference value of [value] parsed as a boolean, or false if it is missing, to [collector].
     *
     * @param value the value being emitted.
     */
    override suspend fun emit(value: T) {
        // Only "true" in any letter case gives true, so "1" or "yes" give false; a missing
        // preference or value also gives false.
        collector.emit((value as GlobalPreference?)?.value_?.toBoolean() ?: false)
    }
}
