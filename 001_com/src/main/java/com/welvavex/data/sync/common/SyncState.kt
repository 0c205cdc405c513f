/*
 * Holds the sync status flow and silent flag that SyncProgress reads, starting as NOT_STARTED and
 * not silent.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.repository.util.ConnectivityUtil

import kotlinx.coroutines.flow.MutableStateFlow

class SyncState(val connectivityUtil: ConnectivityUtil) {
    val syncStatus = MutableStateFlow(SyncStatus.NOT_STARTED)
    var isRunSilently = false
}
