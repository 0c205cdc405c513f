/*
 * Turns a list flow into a Boolean flow; each collect subscribes to source again through a new
 * IsNewInstallCollector wrapper.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsNewInstallFlow (val source : Flow<List<*>>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsNewInstallCollector(collector))
    }

}
