/*
 * Test helpers on ProgramTest. network forces the program's own connectivity state, whatever the
 * network really does. syncEnd polls the sync-status command until a sync has ended.
 */
package com.welvavex.sync

import com.welvavex.ProgramTest
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.sync.common.SyncInterface
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Puts the network as the program sees it [up] or down, whatever its probe of the stand-in answers.
 * The probe is stopped (after the sync manager has started it) and the state it keeps is set.
 */
fun ProgramTest.network(up: Boolean) {
    // Fetching SyncInterface makes koin create the sync manager, which starts the probe. The stop
    // that follows therefore halts a running probe, not one that would start later.
    koin<SyncInterface>()
    val connectivity = koin<ConnectivityUtil>()
    // After stopping, the helper waits 2.5 seconds so that a probe already under way finishes.
    // Otherwise it could overwrite the state set below.
    connectivity.stop()
    // A probe still under way ends within its timeouts
    Thread.sleep(2500)
    // The state sits in the private field _isConnected, reached by reflection. The cast is
    // unchecked because the flow's Boolean type is erased at runtime.
    @Suppress("UNCHECKED_CAST")
    val state = ConnectivityUtil::class.java.getDeclaredField("_isConnected")
        .apply { isAccessible = true }.get(connectivity) as MutableStateFlow<Boolean>
    state.value = up
}

/** Waits (up to [seconds]) until the sync status is one that ends a sync, and returns it. */
fun ProgramTest.syncEnd(seconds: Int = 60): String {
    // The loop polls ten times a second, once every 100 ms. With the default of 60 seconds that is
    // 600 polls.
    repeat(seconds * 10) {
        val status = run("sync-status").single()
        if (status in setOf("COMPLETE", "FAILED", "CANCELLED")) return status
        Thread.sleep(100)
    }
    // After a timeout, the status is returned as it stands, even if it is not a final one.
    return run("sync-status").single()
}
