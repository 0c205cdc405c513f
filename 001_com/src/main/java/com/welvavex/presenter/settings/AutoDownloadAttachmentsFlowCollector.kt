/*
 * Emits one boolean per row. A missing row or value defaults to true, but stored text other than
 * case-insensitive "true", such as "yes", gives false.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class AutoDownloadAttachmentsFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<GlobalPreference?> {
    override suspend fun emit(value: GlobalPreference?) {
        val autoDownloadAttachments = value?.value_?.toBoolean() ?: true
        downstream.emit(autoDownloadAttachments)
    }
}
