/*
 * Declares the sync operations a caller can request, some as plain calls and most as suspend
 * functions that must run inside a coroutine.
 */
package com.welvavex.data.sync.common

interface SyncInterface {
    /**
     * Not a suspend function, so it can be called outside a coroutine, unlike performSync.
     */
    fun queueSyncTasks(userId:String, runSilently:Boolean, taskSet:SyncTaskSet, appId : String?)
    suspend fun cancelSync()
    suspend fun performSync(userId:String, runSilently: Boolean, syncTaskSet:SyncTaskSet)
    /**
     * Without an appId argument, the check uses the value "config".
     */
    suspend fun shouldSync(userId:String,appId: String = "config"):Boolean
    suspend fun manualSync()
    suspend fun configSyncForMaintain()
    suspend fun fieldValidationSyncForMaintain()
    suspend fun smartFormsConfigSync()
    suspend fun cancelAutoSync()
    suspend fun startAutoSync()
    suspend fun stopAutoSyncTimer()
    fun scheduleUploadSync()
    fun getCurrentSyncStatus(): SyncStatus
    suspend fun resetSync()
}
