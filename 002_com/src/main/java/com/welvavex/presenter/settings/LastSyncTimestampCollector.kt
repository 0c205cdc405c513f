package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.bootstrap.Config_Sync

/**
 * Flow collector that transforms Config_Sync to lastSyncTimestamp
 */
class LastSyncTimestampCollector<T>(private val downstream: FlowCollector<Any?>) :
    FlowCollector<T> {
    /**
     * Transform [Config_Sync]? to its timestamp (or null if no sync config)
     */
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any value that is neither a Config_Sync nor null.
        val configSync = value as Config_Sync?
        downstream.emit(configSync?.timestamp)
    }
}
