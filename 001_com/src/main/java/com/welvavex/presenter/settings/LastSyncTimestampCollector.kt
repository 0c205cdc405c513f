package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.bootstrap.Config_Sync

/**
 * Transforms the [Config_Sync] items emitted by an upstream [Flow] into their timestamps and
 * [emit]s them to the downstream [Flow]
 *
 * @property collector the [FlowCollector] which collects the transformed values and [emit]s them downstream.
 */
class LastSyncTimestampCollector<in T>(private val collector: FlowCollector<Long?>): FlowCollector<T> {

    /**
     * Emits the timestamp of [value], or null if there is no sync config, to [collector].
     *
     * @param value the value being emitted.
     */
    override suspend fun emit(value: T) {
        // Upstream must emit Config_Sync or null. Null yields null, other types throw
        // ClassCastException, and the timestamp passes through unconverted.
        collector.emit((value as Config_Sync?)?.timestamp)
    }
}
