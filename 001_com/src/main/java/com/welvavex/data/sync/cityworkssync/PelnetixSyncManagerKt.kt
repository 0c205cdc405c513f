@file:JvmName("PelnetixSyncManagerKt")

package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.SyncStatus
import com.welvavex.data.sync.unitysync.SyncTaskParams
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

// Runs the Pelnetix sync tasks in order, stopping when the connection is lost, the sync is
// cancelled or a non-optional task fails. Optional failures are reported and progress is
// updated after each task.
suspend fun BaseSyncManager.runPelnetixSyncTasks(
    tasks: Collection<SyncTaskParams>,
    userId: String,
    applicationId: String?,
    totalTasks: Int,
    syncState: SyncState,
): SimpleTaskResult {
    var tasksLeft = tasks.size
    var syncResult: SimpleTaskResult = SimpleTaskResult.SUCCESS
    for (syncTaskParams in tasks) {
        if (connectivityUtil.isConnected.value) {
            // The count drops before the cancel check, so the task about to run already counts as
            // done.
            --tasksLeft
            if (syncState.syncStatus.value == SyncStatus.CANCELLED) break

            syncResult = runPelnetixTask(
                syncTask = syncTaskParams.syncTask,
                params = syncTaskParams.params,
                userId = userId,
                applicationId = applicationId,
            )
            syncResult.optional = syncTaskParams.syncTask.isOptional
            if (syncResult == SimpleTaskResult.FAILURE) {
                // A required failure seen after cancellation returns CANCELLED instead.
                if (!syncResult.optional) return if (syncState.syncStatus.value == SyncStatus.CANCELLED) SimpleTaskResult.CANCELLED else syncResult
                else syncResult.message.takeIf { !it.isNullOrEmpty() }?.let { msg ->
                    syncProgress.emitOptionalFailureMessage(msg)
                }
            }
            // tasksLeft starts at tasks.size, not totalTasks. With totalTasks 10 and 4 tasks here,
            // the first task reports (10 - 3) / 10 = 0.7.
            syncProgress.updatePercentComplete((totalTasks - tasksLeft).toFloat() / totalTasks)
        } else {
            // Losing the connection fails the whole run, though its message uses the
            // optional-failure channel.
            syncResult = SimpleTaskResult.FAILURE
            syncProgress.emitOptionalFailureMessage(text(SharedRes.strings.no_network_connection))
            break
        }
    }
    // Cancellation overrides the last result, even SUCCESS.
    return if (syncState.syncStatus.value == SyncStatus.CANCELLED) SimpleTaskResult.CANCELLED else syncResult
}
