/*
 * Runs an ordered list of Ebuilder sync tasks on a BaseSyncManager and returns one overall result.
 * runEbuilderSyncTasks walks the list, checks for cancellation before each task, tags each result
 * with the task's optional flag, and stops at the first failed mandatory task. runEbuilderTask
 * maps each SyncTask to a step that shows a progress message and then calls ebuilderDataRepository
 * or operationsHandler, turning thrown exceptions into FAILURE. Progress is reported after each
 * task as a fraction of totalTasks.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.SyncStatus
import com.welvavex.data.sync.common.SyncTask
import com.welvavex.data.sync.unitysync.SyncTaskParams
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import java.io.IOException

internal const val EBUILDER_APP_SHORT_CODE = "EB"
internal const val EBUILDER_WORKFLOW_FORM_DEFINITION_DESCRIPTION = "DPD WorkflowType"
internal const val EBUILDER_PROJECT_STATUSES_DOMAIN_VALUE_DOMAIN_NAME_KEY = "ebuilder_project_status"
internal const val EBUILDER_WORKFLOW_COMMENTS_DOMAIN_ITEM_TYPE_INTERNAL_NAME = "WorkflowCommentsInternalName"
internal const val EBUILDER_UNSUPPORTED_TAG = "Unsupported"
internal const val EBUILDER_ID_SEPARATOR = "---"
internal const val COMMENTS_COLUMN_NAME = "comments"
internal const val EBUILDER_APPLICATION_DESCRIPTION = "DPD"
internal const val EBUILDER_APPLICATION_TOOL_TIP = "e-Builder"
internal const val EBUILDER_APPLICATION_LOCATION = "LOCATION"
internal const val EBUILDER_APPLICATION_PICTURE = "PICTURE"

suspend fun BaseSyncManager.runEbuilderSyncTasks(
    tasks: Collection<SyncTaskParams>,
    userId: String,
    totalTasks: Int,
    syncState: SyncState,
    applicationId: String?
): SimpleTaskResult {
    // Starts as SUCCESS, so an empty task list returns SUCCESS unless sync is cancelled. Each task
    // overwrites it, so the result is that of the last task run: an optional failure followed by a
    // success ends as SUCCESS.
    var syncResult: SimpleTaskResult = SimpleTaskResult.SUCCESS

    var remainingTasks = tasks.size
    for (syncTask in tasks) {
        // Decremented before the task runs, so the finished count is totalTasks minus
        // remainingTasks. With 4 tasks and totalTasks 4, the first task reports 1/4 = 0.25 and the
        // last reports 1.0. A zero totalTasks makes the float division give NaN or infinity rather
        // than throw.
        remainingTasks--

        if (syncState.syncStatus.value == SyncStatus.CANCELLED) break

        syncResult = runEbuilderTask(syncTask.syncTask, userId, applicationId)
        // The optional flag must be set before the check below, which reads it from the result
        // rather than from the task.
        syncResult.optional = syncTask.syncTask.isOptional

        // A failed mandatory task stops the remaining tasks
        if (syncResult == SimpleTaskResult.FAILURE && !syncResult.optional) {
            break
        }

        // Skipped for a task that stops the loop, so a failed mandatory task leaves progress at
        // its previous value.
        syncProgress.updatePercentComplete(((totalTasks - remainingTasks).toFloat() / totalTasks.toFloat()))
    }

    // Checked again after the loop, so a cancel that arrives while a task is running turns
    // whatever result it produced into CANCELLED.
    return if (syncState.syncStatus.value == SyncStatus.CANCELLED) {
        SimpleTaskResult.CANCELLED
    } else {
        syncResult
    }
}

/**
 * Task types with no Ebuilder step fall to the else branch and count as SUCCESS without doing
 * anything.
 */
private suspend fun BaseSyncManager.runEbuilderTask(syncTask: SyncTask, userId: String, applicationId: String?): SimpleTaskResult {
    return try {
        when (syncTask) {
            SyncTask.EBUILDER_SYNC_PENDING_OPERATIONS -> runPendingOperations()
            SyncTask.EBUILDER_SYNC_CONFIG -> fetchAndStoreConfig()
            SyncTask.EBUILDER_SYNC_PROJECTS -> fetchAndStoreProjects()
            SyncTask.EBUILDER_SYNC_PROJECT_STATUSES -> fetchAndStoreProjectStatuses()
            SyncTask.EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT -> fetchAndStoreWorkflowsInMyCourt()
            SyncTask.EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT_AND_DETAILS -> fetchWorkflowInMyCourtAndDetails()
            SyncTask.EBUILDER_SYNC_MAP_CONFIG -> fetchAndStoreMapConfig()
            SyncTask.EBUILDER_SYNC_MAP_DATA -> fetchAndStoreMapData()
            // The applicationId is passed on as the projectId.
            SyncTask.EBUILDER_FINISH_CONFIG_SYNC -> finishConfigSync(userId = userId, projectId = applicationId, isConstruct = true)
            else -> SimpleTaskResult.SUCCESS
        }
    } catch (e: IOException) {
        // Every caught exception is logged and mapped to FAILURE, so the caller's optional check
        // decides whether the run goes on.
        errorLog("Unexpected IOException in EbuilderSyncManager $syncTask ${e.message} task", e)
        SimpleTaskResult.FAILURE
    } catch (e: Exception) {
        errorLog("Unexpected Exception in EbuilderSyncManager $syncTask task ${e.message}", e)
        SimpleTaskResult.FAILURE
    } catch (e: RuntimeException) {
          errorLog("Unexpected RuntimeException in EbuilderSyncManager $syncTask task $e", e)
        SimpleTaskResult.FAILURE
    }
}
/**
 * The fetch steps return SUCCESS unconditionally; a failure reaches the caller only as an
 * exception caught in runEbuilderTask.
 */
private suspend fun BaseSyncManager.fetchAndStoreConfig(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_config))
    ebuilderDataRepository.fetchAndStoreConfigData()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchAndStoreProjects(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_initialising_projects_sync))
     ebuilderDataRepository.fetchAndStoreProjects()
     return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchAndStoreWorkflowsInMyCourt(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_workflows_in_my_court))
    // Core data is initialised before the workflows are fetched, and the details variant below
    // does the same.
    ebuilderDataRepository.initialiseCoreData()
    ebuilderDataRepository.fetchAndStoreWorkflowsInMyCourt()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchAndStoreProjectStatuses(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_project_statuses))
    ebuilderDataRepository.fetchAndStoreProjectStatuses()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchWorkflowInMyCourtAndDetails(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_workflows_in_my_court))
    ebuilderDataRepository.initialiseCoreData()
    ebuilderDataRepository.fetchAndStoreWorkflowsInMyCourt()
    // Adds the workflow files on top of what the plain workflows-in-my-court task fetches.
    ebuilderDataRepository.fetchWorkflowFiles()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchAndStoreMapConfig(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_maps))
    ebuilderDataRepository.fetchAndStoreMapConfig()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchAndStoreMapData(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_maps))
    ebuilderDataRepository.fetchAndStoreMapData()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.runPendingOperations(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_running_pending_operations))
    val success = operationsHandler.getAndStartOperations()
    // This is the only step whose result depends on a returned value rather than on whether an
    // exception was thrown.
    return if (success) SimpleTaskResult.SUCCESS else SimpleTaskResult.FAILURE
}
