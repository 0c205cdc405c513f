/*
 * Maps the preference stream to booleans, with each collect call routing source values through a
 * CacheClearedFlowCollector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class CacheClearedFlow(private val source: Flow<GlobalPreference?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(CacheClearedFlowCollector(collector))
    }
}
