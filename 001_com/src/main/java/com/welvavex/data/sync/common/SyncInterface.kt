/*
 * Contract for running, queueing, scheduling, cancelling and resetting per-user sync work, and for
 * reading its status. Eight members suspend; scheduleUploadSync, queueSyncTasks and
 * getCurrentSyncStatus don't.
 */
package com.welvavex.data.sync.common

interface SyncInterface {
    suspend fun cancelSync()
    suspend fun startAutoSync()
    suspend fun stopAutoSyncTimer()
    suspend fun cancelAutoSync()

    fun scheduleUploadSync()

    suspend fun performSync(userId: String, runSilently: Boolean, syncTaskSet: SyncTaskSet)
    fun queueSyncTasks(
        userId: String,
        runSilently: Boolean,
        taskSet: SyncTaskSet,
        appId: String?
    )

    fun getCurrentSyncStatus(): SyncStatus
    suspend fun resetSync()
    /**
     * Without an explicit appId, the check is made for the "config" application.
     */
    suspend fun shouldSync(userId: String, appId: String = "config"): Boolean
    suspend fun manualSync()
}
