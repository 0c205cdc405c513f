package com.welvavex.data.sync.common

import com.welvavex.kmp.util.info

/**
 * Cancels a sync that is still in progress before auto sync starts.
 */
internal class AutoSyncStartCanceller(private val manager: BaseSyncManager) {
    suspend operator fun invoke() {
            // Only an INPROGRESS sync is cancelled. cancelSync is awaited, so it has finished
            // before auto sync goes on.
            if (manager.syncState.syncStatus.value == SyncStatus.INPROGRESS) {
                info("SYNC: BaseSyncManager.startAutoSync: cancelling sync in progress")
                manager.cancelSync()
                info("SYNC: BaseSyncManager.startAutoSync: cancelling sync complete.")
            }
    }
}
