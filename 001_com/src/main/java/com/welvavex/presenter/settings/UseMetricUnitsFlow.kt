/*
 * Turns a global preference flow into a Boolean flow; each collect subscribes to source again
 * through UseMetricUnitsCollector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class UseMetricUnitsFlow (val source : Flow<GlobalPreference?>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(UseMetricUnitsCollector(collector))
    }

}
