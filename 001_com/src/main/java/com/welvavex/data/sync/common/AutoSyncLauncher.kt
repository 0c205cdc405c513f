package com.welvavex.data.sync.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches [scheduleSync] in [scope] without waiting for it.
 */
internal class AutoSyncLauncher(private val scope: CoroutineScope, private val manager: BaseSyncManager) {
    suspend operator fun invoke() {
        // Returns at once without waiting for scheduleSync(false); any failure surfaces in scope.
        scope.launch { manager.scheduleSync(false) }
    }
}
