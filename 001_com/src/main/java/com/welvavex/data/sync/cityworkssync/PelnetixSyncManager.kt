package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.common.SyncTask
import com.welvavex.kmp.util.errorLog
import java.io.IOException
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.oauth.OAuthType
import com.welvavex.kmp.oauth.loginAuthConfig
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.SyncStatus
import com.welvavex.data.sync.unitysync.SyncTaskParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.forms.SMART_FORMS_WORKORDER_PREFIX
import com.welvavex.data.sync.forms.SmartFormsConfigurationInterface
import com.welvavex.data.sync.forms.SmartFormsResourceInfo
import com.welvavex.data.sync.forms.SmartFormsSync
import org.koin.core.component.get

// Runs one Pelnetix sync task and maps any error to a failed SimpleTaskResult.
private suspend fun BaseSyncManager.runPelnetixTask(
    syncTask: SyncTask,
    params: Any?,
    userId: String,
    applicationId: String
): SimpleTaskResult {
    // Every branch returns from inside this try, and the catches below end with Throwable, so any
    // error thrown by a task becomes a FAILURE result and this function never throws.
    SimpleTaskResult.FAILURE.message = null
    try {
        when (syncTask) {
            SyncTask.PELNETIX_TID_ARCGIS_LOGIN -> {
                return performTidIntegrationLogin()
            }

            SyncTask.PELNETIX_INITIALISE_SYNC -> {
                return initPelnetixSync()
            }

            SyncTask.PELNETIX_CHECK_OFFLINE_MAP_AREAS -> return checkOfflineMapAreas()

            SyncTask.PELNETIX_GET_TOKEN_PAYLOAD -> {
                return getTokenPayload()
            }

            SyncTask.PELNETIX_LICENCE_CHECK -> {
                return checkPelnetixLicenses()
            }

            SyncTask.PELNETIX_MAP_CONFIG_PULL -> {
                // The map config pull needs the user id; the other pulls take no arguments.
                return pelnetixMapConfigPullTask(userId)
            }

            SyncTask.PELNETIX_DOWNLOAD_OFFLINE_MAPS -> {
                return downloadOfflineMaps()
            }

            SyncTask.PELNETIX_GLOBAL_PREFERENCE_PULL -> {
                return pelnetixGlobalPreferencePullTask()
            }

            SyncTask.PELNETIX_CONFIG_PULL -> {
                return pelnetixConfigPullTask()
            }

            SyncTask.PELNETIX_STOREROOM_DOMAINS_DOWNLOAD -> {
                return pelnetixDownloadStoreroomDomainsTask()
            }

            SyncTask.PELNETIX_STOCK_VALUES_FOR_STOREROOM_DOWNLOAD -> {
                return pelnetixDownloadStockValuesForStoreroomTask()
            }

            SyncTask.PELNETIX_TEMPLATES_PULL -> {
                return pelnetixTemplatePullTask()
            }

            SyncTask.PELNETIX_FIELD_VALIDATION_PULL -> {
                return pelnetixFieldValidationPullTask()
            }

            SyncTask.PELNETIX_FINISH_CONFIG_SYNC -> {
                // Finishing the config sync needs both the user id and the application id.
                return finishConfigSync(
                    userId,
                    applicationId
                )
            }

            SyncTask.PELNETIX_WORK_ACTIVITIES_UPLOAD -> {
                return pelnetixWorkActivitiesUpload()
            }

            SyncTask.PELNETIX_ATTACHMENT_PUSH -> {
                return pelnetixAttachmentPush()
            }

            SyncTask.PELNETIX_SAVEDQUERIES_PULL -> {
                return pelnetixSavedQueriesPullTask()
            }

            SyncTask.PELNETIX_CASES_PULL -> {
                return pelnetixCasePullTask()
            }

            SyncTask.PELNETIX_INSPECTIONS_PULL -> {
                return pelnetixInspectionPullTask()
            }

            SyncTask.PELNETIX_WORKORDER_PULL -> {
                return pelnetixWorkorderPullTask()
            }

            SyncTask.PELNETIX_SERVICEREQUEST_PULL -> {
                return pelnetixServiceRequestPullTask()
            }

            SyncTask.PELNETIX_RELATED_ACTIVITIES_PULL -> {
                return pelnetixRelatedActivitiesPullTask()
            }

            SyncTask.PELNETIX_SYNC_COMPLETE -> {
                return onSynComplete()
            }

            SyncTask.PELNETIX_FETCH_SMARTFORMS_URL -> {
                get<SmartFormsSync>().fetchAndPersistSmartFormsUrl()
                return SimpleTaskResult.SUCCESS
            }

            SyncTask.PELNETIX_SMART_FORMS_DEFINITIONS_PULL -> {
                return smartFormsDefinitionsPullTask()
            }

            SyncTask.PELNETIX_SMART_FORMS_PUSH -> {
                get<SmartFormsSync>().pushNewFormAndUpdateLocal()
                return SimpleTaskResult.SUCCESS
            }

            SyncTask.PELNETIX_SMART_FORMS_DELETE -> {
                get<SmartFormsSync>().deleteForms()
                return SimpleTaskResult.SUCCESS
            }

            SyncTask.PELNETIX_SMART_FORMS_CHECK_FOR_CONFIG_CHANGES -> {
                // Form definitions changed on the service are pulled again.
                return if (get<SmartFormsSync>().checkForSmartFormConfigChanges()) smartFormsDefinitionsPullTask() else SimpleTaskResult.SUCCESS
            }

            SyncTask.PELNETIX_SMART_FORMS_PULL -> {
                get<SmartFormsSync>().fetchAndPersistForms()
                return SimpleTaskResult.SUCCESS
            }

            else -> {
                // Any task not listed here is reported as a success without doing any work, so
                // callers never see a failure for a task this manager does not handle.
                return SimpleTaskResult.SUCCESS
            }
        }
    } catch (e: ApiError) {
        errorLog("Unexpected ApiError in Pelnetix sync service " + syncTask + " task", e)
        val result = SimpleTaskResult.FAILURE
        // Only an ApiError carries its message onto the failed result; every other error returns
        // FAILURE with just a log entry.
        result.message = e.message
        return result
    } catch (e: IOException) {
        errorLog("Unexpected IOException in Pelnetix sync service " + syncTask + " task", e)
        return SimpleTaskResult.FAILURE
    } catch (e: Exception) {
        errorLog("Unexpected Exception in Pelnetix sync service " + syncTask + " task", e)
        return SimpleTaskResult.FAILURE
    } catch (e: RuntimeException) {
        errorLog("Unexpected RuntimeException in Pelnetix sync service " + syncTask + " task", e)
        return SimpleTaskResult.FAILURE
    } catch (e: Throwable) {
        errorLog("Unexpected error in Pelnetix sync service " + syncTask + " task", e)
        return SimpleTaskResult.FAILURE
    }
}

/*
* Performs TID integration login for Pelnetix
 *
 * Only runs when the login auth type is TID; otherwise it succeeds straight away.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success or failure
 */
suspend fun BaseSyncManager.performTidIntegrationLogin(): SimpleTaskResult {
    // Non-TID logins need no integration login, so SUCCESS lets the sync carry on.
    if (loginAuthConfig.authType != OAuthType.TID) {
        return SimpleTaskResult.SUCCESS
    }
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_perform_integration_login))
    val response = pelnetixDataRepository.performIntegrationLogin()
    return if (response) SimpleTaskResult.SUCCESS
    else SimpleTaskResult.FAILURE.apply {
        message = text(SharedRes.strings.integration_login_failed)
    }
}/**
 * Checks offline map areas in Pelnetix
 *
 * This method checks the available offline map areas from the Pelnetix repository.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success
 */
private suspend fun BaseSyncManager.checkOfflineMapAreas(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_initialising_pelnetix_sync))
    pelnetixDataRepository.checkOfflineMapAreas()
    // Always SUCCESS; the check's outcome does not change this step's result.
    return SimpleTaskResult.SUCCESS
}

/**
 * Downloads offline maps in Pelnetix
 *
 * This method downloads offline maps for the current user from the Pelnetix repository.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success
 */
private suspend fun BaseSyncManager.downloadOfflineMaps(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_downloading_offline_maps))
    // Each progress update is forwarded together with this manager so the sync UI can report
    // download progress.
    pelnetixDataRepository.downloadOfflineMapsForUser(false) {
        downloadOfflineMapsLambda2(it)
    }
    return SimpleTaskResult.SUCCESS
}

/**
 * Callback function executed after Pelnetix sync completes
 *
 * It clears temporary cache data from the repository.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success
 */
private fun BaseSyncManager.onSynComplete(): SimpleTaskResult {
    // Not suspending, so the cache is cleared synchronously on the calling thread.
    pelnetixDataRepository.clearTempCache()
    return SimpleTaskResult.SUCCESS
}

/**
 * Initializes Pelnetix sync
 *
 * This method initializes the Pelnetix sync process by setting up the Pelnetix configuration.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success
 */
private suspend fun BaseSyncManager.initPelnetixSync(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_initialising_pelnetix_sync))
    pelnetixDataRepository.initPelnetixConfig()
    return SimpleTaskResult.SUCCESS
}/**
 * Gets token payload for Pelnetix
 *
 * This method retrieves the token payload from the Pelnetix repository.
 * Without a network connection it fails without trying.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success or failure
 */
private suspend fun BaseSyncManager.getTokenPayload(): SimpleTaskResult {
    // Reads the connection state once. Offline, this step reports FAILURE rather than being
    // skipped with SUCCESS like the other optional steps.
    if (connectivityUtil.isConnected().value) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_initialising_pelnetix_sync))
        return if (pelnetixDataRepository.getTokenPayload()) SimpleTaskResult.SUCCESS else SimpleTaskResult.FAILURE
    } else {
        info("No network connection, skipping getTokenPayload")
        return SimpleTaskResult.FAILURE
    }
}

/**
 * Checks Pelnetix licenses
 *
 * This method downloads the Pelnetix user details and checks if the user has valid Pelnetix licenses.
 * Succeeds without checking when no Pelnetix base URL is configured.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success or failure
 */
private suspend fun BaseSyncManager.checkPelnetixLicenses(): SimpleTaskResult {
    // An empty Pelnetix base URL means there are no licences to check, so the step passes.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_licenses))
        pelnetixDataRepository.downloadPelnetixUserDetails()

        // Only an active licence gives SUCCESS. FAILURE here carries no message, unlike the
        // integration-login failure.
        val licenceActive = pelnetixDataRepository.checkPelnetixLicenses()
        if (licenceActive) {
            return SimpleTaskResult.SUCCESS
        }
        return SimpleTaskResult.FAILURE
    } else {
        return SimpleTaskResult.SUCCESS
    }

}

// Suspend pull tasks that fetch Pelnetix configuration, preferences, storerooms and
// stock values and store them through the data repository.
private suspend fun BaseSyncManager.pelnetixMapConfigPullTask(userId: String): SimpleTaskResult {
    // An empty Pelnetix base URL skips this task with SUCCESS and no progress message, so a sync
    // without Pelnetix does not fail. Later tasks use the same guard.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_map_config))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.persistPelnetixApplication(userId)
    // The delete runs before every insert below, so nothing this pass writes is removed by it.
    pelnetixDataRepository.deletePelnetixConfigsReceivedFromUnityServer()
    // Case classifications are written only for permit-licensed setups. Inspection and
    // service-request classifications are always written.
    if (ConfigDatabaseUtil.isPermitLicensed()) {
        pelnetixDataRepository.insertCaseDomainItemClassification()
    }
    pelnetixDataRepository.insertInspectionDomainItemClassification()
    pelnetixDataRepository.insertClassificationAndRelatedConfigs()
    pelnetixDataRepository.insertServiceRequestDomainItemClassification()
    pelnetixDataRepository.insertMapConfig()
    pelnetixDataRepository.downloadMapConfigForUser()
    // SUCCESS is returned only if no repository call threw; exceptions are not caught here.
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixConfigPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_config))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.downloadAssetGroupsAndEntityTypes()
    pelnetixDataRepository.downloadPelnetixConfig()
    pelnetixDataRepository.fetchAndPersistEmployeePermissions()
    if (ConfigDatabaseUtil.isPermitLicensed()) {
        pelnetixDataRepository.fetchAndPersistCaseUsers()
    }
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixGlobalPreferencePullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_global_preference))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.downloadPelnetixGlobalPreference()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixDownloadStoreroomDomainsTask(): SimpleTaskResult {
    // Both conditions must hold: a Pelnetix base URL and a storeroom license for the current
    // user. Otherwise the task is skipped with SUCCESS.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty() && ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.userId)) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_storerooms))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.downloadStoreroomDomains()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixDownloadStockValuesForStoreroomTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty() && ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.userId)) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_storeroom_stock))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.downloadStockValuesForStoreroom()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixFieldValidationPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isEmpty()) return SimpleTaskResult.SUCCESS
    pelnetixDataRepository.fetchAndPersistFieldValidationConfiguration()
    return SimpleTaskResult.SUCCESS
}

// Template pull task. If a Pelnetix base URL is set, it fetches business case labels,
// inspection templates, universal custom fields, service request problem nodes and templates,
// crew cost and activity templates, workorder templates and custom field attributes in turn,
// reporting progress along the way, and finally persists the domain item type map layer.
private suspend fun BaseSyncManager.pelnetixTemplatePullTask(): SimpleTaskResult {
    // With no Pelnetix base URL every fetch and persist is skipped, yet the task still reports
    // SUCCESS.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_templates))

        // Unlicensed permits give an empty label list, so the grouping passed to the map layer
        // below is an empty map.
        val businessCaseLabelItems = if (ConfigDatabaseUtil.isPermitLicensed()) {
            pelnetixDataRepository.fetchBusinessCaseLabels()
        } else {
            emptyList()
        }

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_inspection_templates))
        // Pull inspection templates for the entity types stored in the CWInspectionTemplateEntityType table
        val entityTypes = configDatabase.cWInspectionTemplateEntityTypeQueries.findAllEntityTypes()
            .executeAsList().mapNotNull { it.entityType }.distinct()
        val entityToInspectionTemplates =
            pelnetixDataRepository.fetchTemplates(entityTypes = entityTypes)

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_universal_custom_fields))
        val universalCustomFields = pelnetixDataRepository.fetchUniversalCustomFields()

        // Flattening then toSet drops templates shared by several entity types, so each is passed
        // on once, in first-seen order.
        val inspectionTemplateList = entityToInspectionTemplates.values.flatten().toSet().toList()
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_fetching_pelnetix_service_request_problem_nodes))
        pelnetixDataRepository.fetchAndPersistServiceRequestProblemNodes()
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_fetching_pelnetix_service_request_templates))
        val srTemplates = pelnetixDataRepository.fetchServiceRequestTemplates()

        // Fetch crew cost and activity templates
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_crew_cost_and_activity_templates))
        // This must follow the label, inspection, universal field and service request fetches,
        // since it consumes all four results.
        pelnetixDataRepository.fetchAndPersistCrewCostAndActivityTemplates(
            businessCaseLabelItems, inspectionTemplateList, srTemplates, universalCustomFields
        )

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_workorder_templates))
        val entityToWoTemplateList =
            pelnetixDataRepository.fetchAndPersistWorkorderTemplateBases()

        val problemLeaves = pelnetixDataRepository.fetchServiceRequestTemplates()

        val entityToSrTemplateList =
            problemLeaves.groupBy {
                it.applyToEntity
            }

        val customFields = pelnetixDataRepository.fetchAndPersistCustomFieldAttributes()

        // This depends on the attributes persisted just above and on the universal fields fetched
        // earlier.
        pelnetixDataRepository.fetchAndPersistCustomFieldsCodeTypes(
            customFields = customFields,
            universalCustomFields = universalCustomFields
        )
        pelnetixDataRepository.persistWorkorderUniversalCustomFields(universalCustomFields = universalCustomFields)

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_domainitemtype_maplayer))
        info("Persisting DomainItemType MapLayer...")

        // This runs last because it replaces existing entries with the maps built above.
        pelnetixDataRepository.persistDomainItemTypeMapLayer(
            clearExisting = true,
            businessCaseLabelItemsByParent = businessCaseLabelItems.groupBy {
                it.parentId
            },
            entityToInspectionTemplates = entityToInspectionTemplates,
            entityToWoTemplateList = entityToWoTemplateList,
            entityToSrTemplateList = entityToSrTemplateList
        )
    }
    return SimpleTaskResult.SUCCESS
}

/*
 * Suspending sync tasks that show a progress message and then run one Pelnetix
 * upload or fetch through the sync manager's repository. Each task is skipped
 * when no Pelnetix base URL is configured.
 */

private suspend fun BaseSyncManager.pelnetixWorkActivitiesUpload(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_pushing_pelnetix_activities))
    } else {
        // A missing Pelnetix URL counts as success, so skipping never fails the sync run, and no
        // progress message is shown.
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.uploadPelnetixActivities()
    // SUCCESS is returned whenever the call completes. The repository's outcome is not inspected,
    // and any exception it throws leaves this task uncaught.
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixAttachmentPush(): SimpleTaskResult {
    // This follows the same skip rule as the activities upload, with its own progress text.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.pelnetix_sync_uploading_attachments))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.uploadPelnetixAttachments()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixSavedQueriesPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        // Saved queries are fetched under the activities progress text rather than a message of
        // their own.
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_activities))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistSavedQueries()
    return SimpleTaskResult.SUCCESS
}

// Cases are only fetched when the permit module is licensed.
private suspend fun BaseSyncManager.pelnetixCasePullTask(): SimpleTaskResult {
    // Both checks must pass. With a URL but no permit license, the task reports success without
    // showing a message or fetching cases.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty() && ConfigDatabaseUtil.isPermitLicensed()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_cases))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistCases()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixInspectionPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_inspections))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistInspections()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixWorkorderPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_workorders))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistWorkorders()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixServiceRequestPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_servicerequests))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistServiceRequests()
    return SimpleTaskResult.SUCCESS
}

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
                applicationId = applicationId.orEmpty(),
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

// The smart forms that the service associates with the stored work order templates (their resource id: the work
// order prefix and the template id), with their form definitions, become item types of the work order form's
// "associatedForms" attribute, in the smart forms' classification (stored once).
private suspend fun BaseSyncManager.smartFormsDefinitionsPullTask(): SimpleTaskResult {
    get<SmartFormsConfigurationInterface>().insertSmartFormsDomainItemClassification(configDatabase)
    get<SmartFormsSync>().fetchAndPersistFormDefinitionAssociations(
        configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList().mapNotNull { template ->
            template.workOrderTypeId?.let {
                SmartFormsResourceInfo("$SMART_FORMS_WORKORDER_PREFIX${template.woTemplateId}", it, WorkOrderConfigurations.workorderClassificationId)
            }
        }
    )
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixRelatedActivitiesPullTask(): SimpleTaskResult {
    // An empty base URL skips the fetch and still reports success.
    if (UnityApiConfiguration.pelnetixBaseURL.isEmpty()) return SimpleTaskResult.SUCCESS

    syncProgress.showSyncProgress(SharedRes.strings.sync_fetching_pelnetix_relatedactivities.text())
    // The fetch result is not inspected; the task always reports success.
    pelnetixDataRepository.fetchAndPersistRelatedActivities()
    return SimpleTaskResult.SUCCESS
}

private fun BaseSyncManager.downloadOfflineMapsLambda2(index: Int) {
    // Returns at once; the download runs in a fresh scope on Dispatchers.Default, so no caller's
    // cancellation reaches it.
    CoroutineScope(Dispatchers.Default).launch {
        showOfflineMapsDownloadProgress(index)
    }
}
