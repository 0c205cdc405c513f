/*
 * Runs an ordered batch of sync tasks for the Unity back end, as extension functions on
 * BaseSyncManager. runUnitySyncTasks loops over the tasks, passes each to runUnityTask, and moves
 * the progress bar after each task that succeeds or is optional. runUnityTask picks a fetch
 * function for the task and turns any thrown exception into FAILURE. Most fetch functions show a
 * progress message, await one repository call and return SUCCESS. The loop stops early on
 * cancellation or on a failed non-optional task.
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
 * Returns the result of the last task that ran, or CANCELLED if the sync status is CANCELLED once
 * the loop ends. A failed optional task does not stop the loop, but if it is the last task its
 * FAILURE is returned.
 */
internal suspend fun BaseSyncManager.runUnitySyncTasks(
    tasks: Collection<SyncTaskParams>, userId: String, applicationId: String?, totalTasks: Int, syncState: SyncState
): SimpleTaskResult {
    var syncTaskResult = SimpleTaskResult.SUCCESS
    // Counts down from totalTasks, so totalTasks - taskCount is the number of tasks reached so
    // far.
    var taskCount = totalTasks

    // Called once, before the first task runs.
    unityService.clearToken()

    for (syncTaskParam in tasks) {
        // Decremented before the cancellation check, so a cancelled task still counts as reached.
        taskCount--

        if (syncState.syncStatus.value == SyncStatus.CANCELLED) {
            break
        }

        val syncTask = syncTaskParam.syncTask
        val params = syncTaskParam.params

        syncTaskResult = runUnityTask(syncTask, params, userId, applicationId)
        syncTaskResult.optional =
            syncTaskParam.syncTask.isOptional

        if (syncTaskResult != SimpleTaskResult.FAILURE || syncTaskResult.optional) {
            // The fraction is based on totalTasks, not on tasks.size. For example, with totalTasks
            // 4, the first task gives taskCount 3 and (4 - 3) / 4 = 0.25, and the fourth gives
            // 1.0.
            syncProgress.updatePercentComplete((totalTasks - taskCount) / totalTasks.toFloat())
        } else {
            // A failed non-optional task stops the remaining tasks
            break
        }
    }

    // Cancellation takes priority over the last task's result, even if every task succeeded before
    // the status changed.
    return if (syncState.syncStatus.value == SyncStatus.CANCELLED) {
        SimpleTaskResult.CANCELLED
    } else {
        syncTaskResult
    }
}

/**
 * Returns FAILURE instead of throwing, so the caller's optional check decides whether the loop
 * goes on. Any task not listed below returns SUCCESS without doing anything.
 */
private suspend fun BaseSyncManager.runUnityTask(
    syncTask: SyncTask,
    params: Any?,
    userId: String,
    applicationId: String?
): SimpleTaskResult =
    try {
        when (syncTask) {
            SyncTask.PREPARE_CONFIG_DB -> prepareConfigDb()
            SyncTask.DOWNLOAD_USERS -> fetchUsers()
            SyncTask.DOWNLOAD_USER_GROUPS -> fetchUserGroups()
            SyncTask.GLOBAL_PARAMETERS -> fetchGlobalParameters()
            SyncTask.APPLICATIONS -> fetchApplications(userId)
            SyncTask.DOMAIN_ITEM_CLASSIFICATIONS -> fetchDomainItemClassifications(userId)
            SyncTask.ORGANISATIONAL_UNITS -> fetchOrganisationalUnits(userId)
            SyncTask.ESRI_AUTH_TOKEN -> fetchTokenForEsriFeatureLayer(userId)
            SyncTask.ESRI_BASE_LAYER_DEF -> fetchBasemapDefinitions(userId)
            SyncTask.ESRI_FEATURE_LAYER_DEFS -> fetchFeatureLayerDefinitions(userId)
            SyncTask.WORK_ORDER_FORM_DEFINITION -> fetchFormDefinitionAndConfigs(userId)
            SyncTask.DOWNLOAD_GEODATABASE -> downloadGeodatabase()
            SyncTask.WORK_ORDER_PULL -> fetchAndStoreDomainItems(userId)
            SyncTask.ESRI_ATTACHMENT_DELETE_EXPIRED -> deleteExpiredAttachments()
            else -> SimpleTaskResult.SUCCESS
        }
    } catch (e: IOException) {
        // The message names the task so a log entry can be traced to its step.
        errorLog("Unexpected IO Exception in UnitySyncManager $syncTask task", e)
        SimpleTaskResult.FAILURE
    } catch (e: Exception) {
        errorLog("Unexpected Exception in UnitySyncManager $syncTask task", e)
        SimpleTaskResult.FAILURE
    } catch (e: RuntimeException) {
        errorLog("Unexpected RuntimeException in UnitySyncManager $syncTask task", e)
        SimpleTaskResult.FAILURE
    }

/**
 * Like the other fetch functions, this returns SUCCESS only after the repository call returns.
 * Errors reach runUnityTask as exceptions.
 */
suspend fun BaseSyncManager.fetchFeatureLayerDefinitions(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_feature_layer_definitions))

    configDataRepository.fetchFeatureLayerDefinitions(userId = userId)
    return SimpleTaskResult.SUCCESS
}

suspend fun BaseSyncManager.fetchTokenForEsriFeatureLayer(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_esri_auth_tokens))

    configDataRepository.fetchTokenForEsriFeatureLayers(userId = userId)
    return SimpleTaskResult.SUCCESS
}

/**
 * Passes false as the repository's first argument.
 */
private suspend fun BaseSyncManager.fetchApplications(userId: String): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_applications))

    configDataRepository.fetchAndStoreApplications(false, userId)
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

/**
 * Logs an info marker before showing the progress text.
 */
private suspend fun BaseSyncManager.fetchAndStoreDomainItems(userId: String): SimpleTaskResult {
    info("++++++ BaseSyncManager.fetchAndStoreDomainItems")
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_unity_domain_items))

    workDataRepository.fetchAndStoreDomainItems(userId = userId)
    return SimpleTaskResult.SUCCESS
}

/**
 * Shows no progress message, so the previous task's message stays on screen.
 */
private suspend fun BaseSyncManager.deleteExpiredAttachments(): SimpleTaskResult {
    workDataRepository.deleteExpiredAttachments()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.fetchUsers(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_user_accounts))

    configDataRepository.fetchAndStoreUsers()
    return SimpleTaskResult.SUCCESS
}

/**
 * This overload takes credentials and shows no progress message. runUnityTask does not call it.
 */
private suspend fun BaseSyncManager.fetchUsers(
    username: String,
    password: String
): SimpleTaskResult {
    configDataRepository.fetchAndStoreUsers(username = username, password = password)
    return SimpleTaskResult.SUCCESS
}

/**
 * Returns SUCCESS without downloading anything.
 */
private suspend fun BaseSyncManager.downloadGeodatabase() = SimpleTaskResult.SUCCESS

/**
 * also() runs the insert before SUCCESS is returned. An exception from the insert reaches
 * runUnityTask and becomes FAILURE.
 */
private suspend fun BaseSyncManager.prepareConfigDb() =
    SimpleTaskResult.SUCCESS.also {
        // The constructor arguments are positional. Keep them in the same order as the
        // DomainItemClassification fields. The fixed id string, the 1L value and
        // QuickActionsDomainItemConfig.config are the only fields set to something other than null
        // or a boolean.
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
            )
        )
    }

/**
 * This and fetchUserGroups take no userId, unlike most of the other fetch functions.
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
