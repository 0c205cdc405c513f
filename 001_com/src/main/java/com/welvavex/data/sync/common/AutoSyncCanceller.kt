package com.welvavex.data.sync.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Cancels in-flight background sync work.
 */
internal class AutoSyncCanceller(private val manager: BaseSyncManager) {
    /**
     * Cancels the current in-flight sync, then cancels the launching scope.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // cancelSync completes first, because scope.cancel may also cancel the caller's own
        // coroutine.
        manager.cancelSync()
        scope.cancel()
    }
}
