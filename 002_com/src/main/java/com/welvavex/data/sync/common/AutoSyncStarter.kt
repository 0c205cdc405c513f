/*
 * Launches autoSyncLoop for the given manager in the supplied scope, so invoke returns at once
 * without waiting for the loop.
 */
package com.welvavex.data.sync.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AutoSyncStarter(
    private val scope: CoroutineScope,
    private val manager: BaseSyncManager,
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        scope.launch {
            autoSyncLoop(manager)
        }
    }
}
