/*
 * Turns a stream of nullable preference rows into a stream of doubles by wrapping each caller's
 * collector in AntennaHeightFlowCollector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AntennaHeightFlow(private val source: Flow<GlobalPreference?>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        source.collect(AntennaHeightFlowCollector(collector))
    }
}
