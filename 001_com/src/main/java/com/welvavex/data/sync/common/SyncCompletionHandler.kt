package com.welvavex.data.sync.common

import com.welvavex.kmp.util.info

/**
 * Calls [BaseSyncManager.postSync] once a sync has completed, failed or been cancelled.
 */
internal class SyncCompletionHandler(private val manager: BaseSyncManager) {
    suspend operator fun invoke(status: SyncStatus) {
        // Only terminal statuses trigger postSync; any other status, such as INPROGRESS, is
        // ignored.
        if (status == SyncStatus.COMPLETE
            || status == SyncStatus.FAILED
            || status == SyncStatus.CANCELLED) {
            info("SYNC: sync complete.. schedule auto sync $status")
            manager.postSync()
        }
    }
}
