/*
 * Turns a global preference flow into a nullable string flow; each collect subscribes to source
 * again through ThemeCollector.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class ThemeFlow (val source : Flow<GlobalPreference?>
): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ThemeCollector(collector))
    }

}
