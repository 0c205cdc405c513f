/*
 * Runs the configuration and work-data steps of a sync as an ordered list of tasks.
 * runUnitySyncTasks clears the unity service token and then passes each task to runUnityTask.
 * runUnityTask dispatches on the SyncTask to a private helper, which shows a progress message,
 * calls configDataRepository or workDataRepository, and reports SUCCESS. Any exception from a
 * helper is caught in runUnityTask and turned into FAILURE, which ends the loop unless the task is
 * optional. The loop reads the sync status from the shared SyncState before each task to detect
 * cancellation.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.SyncStatus
import com.welvavex.data.sync.common.SyncTask
import com.welvavex.data.sync.unitysync.config.QuickActionsDomainItemConfig
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import java.io.IOException
import tables.domain.DomainItemClassification

/**
 * Runs the tasks in order and returns the result of the last one run, or CANCELLED if the sync
 * status is CANCELLED at the end.
 */
internal suspend fun BaseSyncManager.runUnitySyncTasks(tasks: Collection<SyncTaskParams>, userId: String,
                                                     applicationId: String?, totalTasks: Int, syncState: SyncState): SimpleTaskResult {
    // Starts as SUCCESS, so an empty task collection returns SUCCESS unless the status is already
    // CANCELLED.
    var taskResult: SimpleTaskResult = SimpleTaskResult.SUCCESS
    // Counted down from the caller's totalTasks rather than tasks.size, and progress is measured
    // against that figure.
    var remainingTasks = totalTasks
    // The token is cleared once, before the first task runs.
    this.unityService.clearToken()
    for (task in tasks) {
        // Decremented before the cancellation check, so the count already includes the task about
        // to run.
        remainingTasks -= 1
        // Cancellation is only polled between tasks, so a task that has already started runs to
        // completion.
        if (syncState.syncStatus.value == SyncStatus.CANCELLED) {
            break
        }
        // The task's optional flag is copied onto the result so the failure check below can decide
        // whether to continue.
        taskResult = runUnityTask(task.syncTask, task.params, userId, applicationId).also { it.optional = task.syncTask.isOptional }
        // a mandatory task that failed stops the remaining tasks
        if (taskResult == SimpleTaskResult.FAILURE && !taskResult.optional) break
        // For example, with totalTasks 4, after the first task remainingTasks is 3, giving (4 - 3)
        // / 4 = 0.25. An optional failure still advances progress, but a mandatory failure breaks
        // out of the loop before this line.
        syncProgress.updatePercentComplete((totalTasks - remainingTasks) / totalTasks.toFloat())
    }
    // If the sync was cancelled, we don't care what the last tasks result was
    return if (syncState.syncStatus.value == SyncStatus.CANCELLED) {
        SimpleTaskResult.CANCELLED
    } else {
        taskResult
    }
}

/**
 * Fetches the feature layer definitions.
 *
 */
suspend fun BaseSyncManager.fetchFeatureLayerDefinitions(userId: String): SimpleTaskResult {
    // The message is shown before the fetch. SUCCESS is returned whenever the repository call
    // returns, because a thrown exception propagates to the catch blocks in runUnityTask.
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_feature_layer_definitions))
    configDataRepository.fetchFeatureLayerDefinitions(userId = userId)
    return SimpleTaskResult.SUCCESS
}

/**
 * Reached from the ESRI_AUTH_TOKEN branch and follows the same show-then-fetch pattern as the
 * other fetch helpers.
 */
suspend fun BaseSyncManager.fetchTokenForEsriFeatureLayer(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_esri_auth_tokens))
    configDataRepository.fetchTokenForEsriFeatureLayers(userId = userId)
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchApplications(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_applications))
    // Passes false as the first argument to fetchAndStoreApplications, together with the user id.
    configDataRepository.fetchAndStoreApplications(false, userId = userId)
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchDomainItemClassifications(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_domain_item_classifications))
    configDataRepository.fetchAndStoreDomainItemClassifications(userId = userId)
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchOrganisationalUnits(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_organisational_units))
    configDataRepository.fetchAndStoreOrganisationalUnits(userId = userId)
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchFormDefinitionAndConfigs(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_form_definitions_and_related_configs))
    configDataRepository.fetchAndStoreFormDefinitionConfigs(userId = userId)
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchBasemapDefinitions(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_basemap_definitions))
    configDataRepository.fetchBasemapDefinitions(userId = userId)
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchAndStoreDomainItems(userId: String): SimpleTaskResult {
    // Logs entry before the progress message, unlike the other helpers.
    info("++++++ BaseSyncManager.fetchAndStoreDomainItems")
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_unity_domain_items))
    // Domain items go through workDataRepository, while the other fetches here use
    // configDataRepository.
    workDataRepository.fetchAndStoreDomainItems(userId)
    return SimpleTaskResult.SUCCESS
}


private suspend fun BaseSyncManager.deleteExpiredAttachments(): SimpleTaskResult {
    // Shows no progress message, so the previous task's text stays on screen while this runs.
    workDataRepository.deleteExpiredAttachments()

    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchUsers(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_user_accounts))
    configDataRepository.fetchAndStoreUsers()
    return SimpleTaskResult.SUCCESS
}

@Suppress("unused")
private suspend fun BaseSyncManager.fetchUsers(username: String, password: String): SimpleTaskResult {
    configDataRepository.fetchAndStoreUsers(username = username, password = password)
    return SimpleTaskResult.SUCCESS
}

/**
 * Writes directly to the local config database and makes no network call.
 */
private suspend fun BaseSyncManager.prepareConfigDb(): SimpleTaskResult {
    // dummy classification used by the quick actions
    configDatabase.domainItemClassificationQueries.insertInto(
        DomainItemClassification(
        null,
        null,
        null,
        "unity_dummy_form_definition_domain_item_type_classification_id",
        true,
        null,
        null,
        1L,
        null,
        null,
        QuickActionsDomainItemConfig.config,
        false,

    ))
    return SimpleTaskResult.SUCCESS
}

/**
 * Global parameters and user groups are fetched without a user id.
 */
private suspend fun BaseSyncManager.fetchGlobalParameters(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_global_parameters))
    configDataRepository.fetchAndStoreGlobalParameters()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchUserGroups(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_user_groups))
    configDataRepository.fetchAndStoreUserGroups()
    return SimpleTaskResult.SUCCESS
}

/**
 * Maps one SyncTask to its helper and converts any thrown exception into FAILURE, so callers only
 * ever receive a result.
 */
private suspend fun BaseSyncManager.runUnityTask(
    syncTask: SyncTask,
    params: Any?,
    userId: String,
    applicationId: String?
): SimpleTaskResult = try {
    when (syncTask) {
        //UNITY
        SyncTask.PREPARE_CONFIG_DB                  -> {
            prepareConfigDb()
        }


        // Answers SUCCESS without any work.
        SyncTask.REFRESH_UNITY_TOKEN -> {
            // we do not need to do anything in UNITY in order to refresh a token.
            SimpleTaskResult.SUCCESS
        }

        // Calls the no-argument fetchUsers overload.
        SyncTask.DOWNLOAD_USERS                     -> {
            fetchUsers()
        }

        SyncTask.DOWNLOAD_USER_GROUPS               -> {
            fetchUserGroups()
        }

        SyncTask.GLOBAL_PARAMETERS                  -> {
            fetchGlobalParameters()
        }

        SyncTask.APPLICATIONS                   -> {
            fetchApplications(userId = userId)
        }

        SyncTask.DOMAIN_ITEM_CLASSIFICATIONS       -> {
            fetchDomainItemClassifications(userId = userId)
        }

        SyncTask.ORGANISATIONAL_UNITS                -> {
            fetchOrganisationalUnits(userId = userId)
        }

        SyncTask.ESRI_AUTH_TOKEN -> {
            fetchTokenForEsriFeatureLayer(userId = userId)
        }

        SyncTask.ESRI_BASE_LAYER_DEF -> {
            fetchBasemapDefinitions(userId = userId)
        }

        SyncTask.ESRI_FEATURE_LAYER_DEFS                   -> {
            fetchFeatureLayerDefinitions(userId = userId)
        }

        // WORK_ORDER_FORM_DEFINITION fetches form definitions and their related configs.
        SyncTask.WORK_ORDER_FORM_DEFINITION -> {
            fetchFormDefinitionAndConfigs(userId = userId)
        }

        // WORK_ORDER_PULL fetches and stores domain items for the user.
        SyncTask.WORK_ORDER_PULL -> {
            fetchAndStoreDomainItems(userId = userId)
        }

        SyncTask.ESRI_ATTACHMENT_DELETE_EXPIRED -> {
            deleteExpiredAttachments()
        }

        else -> {
            // Any SyncTask not matched above succeeds without doing anything, so a task list may
            // contain tasks this manager ignores.
            SimpleTaskResult.SUCCESS
        }
    }
} catch (ioException: IOException) {
    // IOException is caught first, so its log line names it separately from other exceptions.
    errorLog("Unexpected IO Exception in UnitySyncManager $syncTask task", ioException)
    SimpleTaskResult.FAILURE
} catch (exception: Exception) {
    // Every other Exception is also logged and reported as FAILURE, and runUnitySyncTasks stops
    // the run if the task is not optional.
    errorLog("Unexpected Exception in UnitySyncManager $syncTask task", exception)
    SimpleTaskResult.FAILURE
} catch (e: RuntimeException) {
    errorLog("Unexpected RuntimeException in UnitySyncManager $syncTask task", e)
    SimpleTaskResult.FAILURE
}
