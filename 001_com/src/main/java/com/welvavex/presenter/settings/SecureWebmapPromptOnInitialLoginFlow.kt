/*
 * Turns a preference flow into a Boolean flow; each collect wraps the downstream collector, so a
 * null preference or value emits true.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.Preference

class SecureWebmapPromptOnInitialLoginFlow (val source : Flow<Preference?>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SecureWebmapPromptOnInitialLoginCollector(collector))
    }

}
