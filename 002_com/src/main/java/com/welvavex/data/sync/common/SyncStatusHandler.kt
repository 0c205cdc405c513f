/*
 * Reacts to sync status updates: on COMPLETE, FAILED or CANCELLED it logs and calls the manager's
 * postSync, and it ignores every other status.
 */
package com.welvavex.data.sync.common

import com.welvavex.kmp.util.info

internal class SyncStatusHandler(
    private val manager: BaseSyncManager,
) : suspend (SyncStatus) -> Unit {

    override suspend fun invoke(status: SyncStatus) {
        if (status == SyncStatus.COMPLETE ||
            status == SyncStatus.FAILED ||
            status == SyncStatus.CANCELLED) {
            info("SYNC: sync complete.. schedule auto sync $status")
            manager.postSync()
        }
    }
}
