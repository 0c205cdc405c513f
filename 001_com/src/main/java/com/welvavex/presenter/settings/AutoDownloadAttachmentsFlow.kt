/*
 * Exposes the preference stream as booleans, handing each collect call to a new
 * AutoDownloadAttachmentsFlowCollector that does the mapping.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AutoDownloadAttachmentsFlow(private val source: Flow<GlobalPreference?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AutoDownloadAttachmentsFlowCollector(collector))
    }
}
