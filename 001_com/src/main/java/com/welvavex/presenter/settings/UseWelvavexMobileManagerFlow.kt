/*
 * Turns a global preference flow into a Boolean flow; each collect subscribes to source again
 * through UseWelvavexMobileManagerCollector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class UseWelvavexMobileManagerFlow (val source : Flow<GlobalPreference?>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(UseWelvavexMobileManagerCollector(collector))
    }

}
