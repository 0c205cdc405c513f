/*
 * Coordinates data synchronisation. manualSync, autoSync and the auto-sync timers go through
 * performSync and queueSyncTasks into a channel. One consumer coroutine started in init takes each
 * item and runs sync, which groups the task set by name prefix and runs the unity, geodatabase,
 * pelnetix and ebuilder groups in turn. All runs share syncState: its status blocks new requests,
 * lets cancelSync stop work between tasks, and feeds a collector that calls postSync to restart
 * the auto-sync timer once a run ends. A second collector reacts to OAuth progress in the same
 * way.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.cache.Cache
import com.welvavex.data.keepScreenAwake
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.WorkDataRepositoryInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.repository.util.OperationHandlerInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.runPelnetixSyncTasks
import com.welvavex.data.sync.common.SyncStatus.CANCELLED
import com.welvavex.data.sync.common.SyncStatus.COMPLETE
import com.welvavex.data.sync.common.SyncStatus.FAILED
import com.welvavex.data.sync.common.SyncStatus.INPROGRESS
import com.welvavex.data.sync.common.SyncStatus.NOT_STARTED
import com.welvavex.data.sync.common.SyncTaskSet.EBUILDER_MANUAL_SYNC
import com.welvavex.data.sync.common.SyncTaskSet.WORK
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.data.sync.ebuildersync.runEbuilderSyncTasks
import com.welvavex.data.sync.unitysync.SyncTaskParams
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.data.sync.unitysync.runUnitySyncTasks
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.OAuthProgress
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.presenter.login.isEbuilderBackend
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.unity.api.UnityServiceInterface
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import tables.Organisation
import tables.bootstrap.Config_Sync

/**
 * Holds the repositories and services the sync runners use through the manager instance passed to
 * them, and owns the queue, scopes and timers that schedule runs. Constructing it starts
 * connectivity monitoring and three long-lived coroutines.
 */
class BaseSyncManager(
    internal val configDataRepository: ConfigDataRepositoryInterface,
    internal val pelnetixDataRepository: PelnetixDataRepositoryInterface,
    internal val ebuilderDataRepository: EbuilderDataRepositoryInterface,
    internal val workDataRepository: WorkDataRepositoryInterface,
    internal val unityService: UnityServiceInterface,
    internal val credentialsServiceInterface: CredentialsServiceInterface,
    internal val geodatabaseSyncService: GeodatabaseSyncService,
    val connectivityUtil: ConnectivityUtil,
    val settingsManager: SettingsManagerInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface,
    val operationsHandler: OperationHandlerInterface,
    private val syncState: SyncState,
) : SyncInterface, DbClient {
    /**
     * Resolved through the injectDB delegate. manualSync reads the organisation from it on the IO
     * dispatcher to pick the task set.
     */
    val configDatabase: ConfigDatabase by injectDB()

    /**
     * Built over the same syncState the manager changes, so progress reports and the status checks
     * here work on one shared state object.
     */
    val syncProgress = SyncProgress(syncState)

    /**
     * Defaults in seconds: 120 for the session timeout, 600 (10 × 60) for the download interval
     * and the minimum upload interval, and 10 for the delay. startAutoSync passes the last three
     * to getLongParameter as fallbacks.
     */
    val DEFAULT_MOBILE_SESSION_TIMEOUT_SECONDS = 120L
    val DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS = 10L * 60L
    val DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS = 10L * 60L
    val DEFAULT_AUTO_SYNC_DELAY_SECONDS = 10L
    var mobileSessionTimeoutSeconds = DEFAULT_MOBILE_SESSION_TIMEOUT_SECONDS
    var serverVersionStr = "-1"
    /**
     * Requests are sent from their own scope, apart from the consumer, which may be busy inside a
     * long sync.
     */
    private val producerScope = CoroutineScope(Dispatchers.Default)
    private val consumerScope = CoroutineScope(Dispatchers.Default)
    /**
     * Buffered, so requests that arrive while a sync is running wait their turn instead of
     * starting a second run at the same time.
     */
    private val queue = Channel<SyncItem>(Channel.BUFFERED)
    var autoSyncDownloadIntervalSeconds: Long = DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS
    var autoSyncMinimumUploadIntervalSeconds: Long =
        DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS
    var autoSyncDelaySeconds: Long = DEFAULT_AUTO_SYNC_DELAY_SECONDS
    /**
     * Written only after a run ends as COMPLETE. It stays 0 until this instance has finished a run
     * successfully.
     */
    var lastSyncTimeNanos: Long = 0L
        private set
    /**
     * Cleared by performSync each time a run is queued.
     */
    var uploadRequired = false
    private var autoSyncTimer: AutoSyncTimer? = null
    private var isAutoSyncEnabled = false
    /**
     * Each of these is replaced with a fresh IO scope, by scheduleUploadSync and startAutoSync
     * respectively.
     */
    var uploadTimerScope: CoroutineScope? = null
    var downloadTimerScope: CoroutineScope? = null

    init {
        // Started before any sync can run, because manualSync reads connectivityUtil.isConnected()
        // to decide whether to continue.
        connectivityUtil.start()
        // The single consumer takes items in order and awaits each sync before reading the next,
        // so queued runs never overlap.
        consumerScope.launch {
            for (item in queue) {
                // An item is dropped if the status is CANCELLED when it is dequeued.
                // queueSyncTasks resets the status to NOT_STARTED before sending, so a new request
                // is not lost to an earlier cancel.
                if (syncState.syncStatus.value != CANCELLED) {
                    sync(
                        item.userId,
                        item.runSilently,
                        item.syncTaskSet,
                        item.applicationId
                    )
                }
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            // collectLatest cancels the handling of the previous status when a new one arrives, so
            // a slow postSync can be cut short by the next status change.
            syncState.syncStatus.collectLatest {
                when (it) {
                    NOT_STARTED,
                    INPROGRESS -> {
                        // Don't do anything for now
                    }

                    COMPLETE -> {
                        // The config-sync record is saved only after a fully successful run. Every
                        // final state, including FAILED and CANCELLED, then restarts auto sync
                        // through postSync.
                        saveRegularConfigSync()
                        postSync()
                    }

                    FAILED -> {
                        postSync()
                    }

                    CANCELLED -> {
                        postSync()
                    }
                }
            }
        }

        CoroutineScope(Dispatchers.Default).launch {
            // When OAuth completes, auto sync is restarted. When it errors, the run is marked
            // FAILED with a credentials message, which also triggers postSync through the status
            // collector above.
            OAuthProgress.progressFlow.collect { progress ->
                when (progress) {
                    OAuthProgress.IN_PROGRESS -> {
                        // do nothing
                    }

                    OAuthProgress.COMPLETE -> {
                        postSync()
                    }

                    OAuthProgress.ERROR -> {
                        syncProgress.syncFailed()
                        syncProgress.showError(text(SharedRes.strings.login_credentials_unavailable))
                        syncState.syncStatus.value = FAILED
                    }
                }
            }
        }
    }

    /**
     * Runs after each finished run and after OAuth completes, so the auto-sync timer is rebuilt
     * from the current preferences each time.
     */
    private suspend fun postSync() {
        info("SYNC: postSync")
        startAutoSync()
    }

    /**
     * The work is launched in a new scope, so this returns before any check or sync has run.
     * Callers learn the outcome only through syncState.
     */
    override suspend fun manualSync() {
        CoroutineScope(Dispatchers.Default).launch {

            if (!connectivityUtil.isConnected().value) {
                info("No network connection, cannot sync")
                // With no network the status becomes FAILED directly. The status collector then
                // calls postSync, so the auto-sync timer is restarted.
                syncState.syncStatus.value = FAILED
                syncProgress.syncFailed()
                return@launch
            }
            // running manual sync
            if (syncState.syncStatus.value == INPROGRESS) {
                // No second run is queued. Clearing runSilently makes the sync already running
                // show its progress to the user instead.
                syncState.runSilently = false
                return@launch
            }
            info("SYNC: manualSync")
            val organisation: Organisation? = withContext(Dispatchers.IO) {
                configDatabase.getOrganisation()
            }
            // Only an organisation that reports an ebuilder backend gets EBUILDER_MANUAL_SYNC. A
            // missing organisation falls back to WORK.
            val syncTaskSet = if (organisation?.isEbuilderBackend() == true) {
                EBUILDER_MANUAL_SYNC
            } else {
                WORK
            }

            // checkNotNull throws if no user id is stored. The exception is raised inside the
            // launched coroutine, not to the caller of manualSync.
            performSync(
                checkNotNull(credentialsServiceInterface.getUserId()),
                false,
                syncTaskSet
            )
        }
    }

    /**
     * Timer-driven entry point. It always runs the WORK set silently and skips quietly if a run is
     * in progress.
     */
    suspend fun autoSync() {

        if (syncState.syncStatus.value == INPROGRESS) {
            info("SYNC: autoSync: Sync already in progress.. Not performing sync now.")
            return
        }

        performSync(
            checkNotNull(credentialsServiceInterface.getUserId()),
            true,
            WORK
        )
    }

    /**
     * Shared entry for manual and automatic runs. It cancels the auto-sync timer, clears
     * uploadRequired and enqueues the run for the current project id. postSync restarts the timer
     * once the run reaches a final state.
     */
    override suspend fun performSync(userId: String, runSilently: Boolean, syncTaskSet: SyncTaskSet) {
        if (syncState.syncStatus.value == INPROGRESS) {
            warn("SYNC: performSync Unexpected!!. Sync already in progress.. Not performing sync now.")
            return
        }
        info("SYNC: performSync")
        stopAutoSyncTimer()
        uploadRequired = false
        queueSyncTasks(
            userId = userId,
            runSilently = runSilently,
            taskSet = syncTaskSet,
            appId = credentialsServiceInterface.getProjectId()
        )
    }

    /**
     * Compares epoch seconds. Example: with a last sync at 1000 and an interval of 600, this
     * returns true only once the current time is past 1600. With no stored record, lastSync is 0.
     * With no preference, the interval is 0.
     */
    override suspend fun shouldSync(userId: String, appId: String): Boolean {
        val configSync =
            configDataRepository.queryLastConfigSync(userId = userId, appId = appId)
        val lastSync = configSync?.timestamp ?: 0L // epoch
        val pkSyncIntervalParameterSeconds =
            GlobalPrefUtils.getIntPref("pk_sync_regular_interval_secconds", 0)
        val currentTimeSeconds = Clock.System.now().epochSeconds // epoch
        val shouldSync = currentTimeSeconds > (lastSync + pkSyncIntervalParameterSeconds)

        if (!shouldSync) {
            // When no sync is due, progress is marked complete so the UI does not wait for a run
            // that will not happen.
            syncProgress.completeSync()
        }

        return shouldSync

    }

    /**
     * Only sets CANCELLED. Running tasks notice it at their next status check, and the consumer
     * skips queued items while it holds.
     */
    override suspend fun cancelSync() {
        if (syncState.syncStatus.value == INPROGRESS) {
            info("SYNC: cancelSync")
            syncProgress.showSyncProgress(text(SharedRes.strings.cancel_sync))
            syncState.syncStatus.value = CANCELLED
        }
    }

    /**
     * Rebuilds the auto-download timer: it cancels the old scope and timer, reloads the
     * preferences, and creates a new repeating timer when both auto sync and auto download are
     * enabled.
     */
    override suspend fun startAutoSync() {
        // Only sync if the user has logged in
        if (!settingsManager.isUserLoggedIn()) {
            info("SYNC: User not logged in, cannot start auto sync")
            return
        }

        info("SYNC: BaseSyncManager.startAutoSync begin")

        // Clear out timer
        val myTimerScope = CoroutineScope(Dispatchers.IO)

        // The old scope is cancelled so any timer coroutine it launched stops before a new one
        // takes over.
        downloadTimerScope?.let {
            info("SYNC: BaseSyncManager.startAutoSync cancelling previous download timer scope")
            it.cancel("SYNC: BaseSyncManager.startAutoSync Cancel previous download timer scope")
        }
        autoSyncTimer?.let {
            info("SYNC: BaseSyncManager.startAutoSync cancelling previous AutoSyncTimer")
            it.cancelTimer()
        }
        // The new scope is kept even when auto sync is disabled, so the next call can cancel it.
        downloadTimerScope = myTimerScope
        // Auto sync is on unless the preference is explicitly set to false.
        isAutoSyncEnabled =
            GlobalPrefUtils.getBooleanPref("pk_auto_sync_enable", true)
        // retrieve the disable auto sync parameter

        if (isAutoSyncEnabled) {
            autoSyncDownloadIntervalSeconds = getLongParameter(
                "pk_auto_sync_download_interval_seconds",
                DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS
            )
            autoSyncMinimumUploadIntervalSeconds = getLongParameter(
                "pk_auto_sync_max_upload_frequency_seconds",
                DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS
            )
            autoSyncDelaySeconds = getLongParameter(
                "AUTO_SYNC_DELAY_SECONDS",
                DEFAULT_AUTO_SYNC_DELAY_SECONDS
            )
            info(
                "SYNC: BaseSyncManager.startAutoSync: download " + autoSyncDownloadIntervalSeconds +
                        " upload " + autoSyncMinimumUploadIntervalSeconds +
                        " delay " + autoSyncDelaySeconds
            )
            // The interval values are loaded above before this check, and the new timer uses
            // autoSyncDownloadIntervalSeconds as its period.
            if (isAutoDownload(this)) {
               info("SYNC: auto sync timer set $autoSyncDownloadIntervalSeconds")
                val downloadSchedule = autoSyncDownloadIntervalSeconds
                autoSyncTimer = AutoSyncTimer(
                    intervalSeconds = downloadSchedule,
                    action = autoSyncTimerAction(myTimerScope, this),
                    isRepeating = true,
                    callback = autoSyncTimerCallback(this),
                    myTimerScope
                )
            }
        } else {
            info("SYNC: startAutoSync: Auto sync disabled.")
        }
    }

    /**
     * Creates a new IO scope on every call and launches scheduleSync in upload mode inside it.
     * stopAutoSyncTimer and cancelAutoSync reach that job through uploadTimerScope.
     */
    override fun scheduleUploadSync() {

        uploadTimerScope = CoroutineScope(Dispatchers.IO)
        uploadTimerScope?.launch {
            scheduleSync(this@BaseSyncManager, isUploadSync = true)
        }


    }

    override fun getCurrentSyncStatus(): SyncStatus = syncState.syncStatus.value


    /**
     * Returns the status to NOT_STARTED so performSync and autoSync accept new runs. It also makes
     * progress visible again and reports the previous run as failed.
     */
    override suspend fun resetSync() {
        syncState.runSilently = false
        syncState.syncStatus.value = NOT_STARTED
        syncProgress.syncFailed()
    }

    /**
     * Called by performSync before each run. Cancelling uploadTimerScope also stops any scheduled
     * upload job launched in it.
     */
    override suspend fun stopAutoSyncTimer() {

        info("SYNC: stopAutoSyncTimer begin...")

        autoSyncTimer?.cancelTimer()

        uploadTimerScope?.cancel()

        info("SYNC: stopAutoSyncTimer end.")
    }

    /**
     * Unlike stopAutoSyncTimer, the upload scope is left alive. cancelUploadTimerJob runs inside
     * it to cancel the pending upload job.
     */
    override suspend fun cancelAutoSync() {
        info("SYNC: cancelAutoSync")
        autoSyncTimer?.cancelTimer()
        uploadTimerScope?.launch {
            cancelUploadTimerJob(this@BaseSyncManager)
        }
    }

    override fun queueSyncTasks(
        userId: String,
        runSilently: Boolean,
        taskSet: SyncTaskSet,
        appId: String?
    ) {
        // set initial state
        syncState.syncStatus.value = NOT_STARTED

        // The status is set to NOT_STARTED synchronously, before this launch, so the value is
        // already reset when the item reaches the consumer. trySend does not suspend.
        producerScope.launch {
            queue.trySend(
                SyncItem(
                    userId = userId,
                    runSilently = runSilently,
                    syncTaskSet = taskSet,
                    applicationId = appId
                )
            )
        }
    }

    /**
     * Tasks are split by name prefix and run in a fixed order: unity, geodatabases, pelnetix,
     * ebuilder. All runners get the same totalTasks so progress spans the whole set. Exceptions
     * are logged and not rethrown.
     */
    private suspend fun sync(
        userId: String,
        runSilently: Boolean,
        taskSet: SyncTaskSet,
        applicationId: String?
    ) {
        // Any exception from the runners or the grouping ends here as FAILED. The finally block
        // always releases the screen wake lock taken below.
        try {
            val tasks = taskSet.tasks
            info("SYNC: BaseSyncManager.sync start (this is the main sync function). Tasks: ${tasks?.size}")
            keepScreenAwake(true)

            // set initial state
            syncState.runSilently = runSilently
            // Set before any task runs, so performSync, autoSync and manualSync reject overlapping
            // requests from this point on.
            syncState.syncStatus.value = INPROGRESS

            val unitySyncTasks = ArrayList<SyncTaskParams>()
            val pelnetixSyncTasks = ArrayList<SyncTaskParams>()
            val ebuilderSyncTasks = ArrayList<SyncTaskParams>()
            val geodatabasesSyncTask = ArrayList<SyncTaskParams>()
            // The count covers the whole set, not one group. Example: with 4 unity and 2
            // geodatabase tasks, every runner divides by 6.
            val totalTasks = checkNotNull(taskSet.tasks).size

            // A task whose name matches no prefix goes to the unity group. The prefixes are
            // checked in the order written.
            for (syncTask in checkNotNull(taskSet.tasks)) {
                when {
                    syncTask.name.startsWith("PELNETIX") -> pelnetixSyncTasks.add(
                        SyncTaskParams(
                            syncTask
                        )
                    )
                    syncTask.name.startsWith("EBUILDER") -> ebuilderSyncTasks.add(
                        SyncTaskParams(
                            syncTask
                        )
                    )
                    syncTask.name.startsWith("GEODATABASES") -> geodatabasesSyncTask.add(
                        SyncTaskParams(
                            syncTask
                        )
                    )
                    else -> unitySyncTasks.add(SyncTaskParams(syncTask))
                }
            }

            // The four groups run one after another on the IO dispatcher. A later group still runs
            // after an earlier one fails, and each runner can check the shared status itself.
            withContext(Dispatchers.IO) {
                val unitySyncResult = runUnitySyncTasks(
                    this@BaseSyncManager,
                    unitySyncTasks,
                    userId,
                    applicationId,
                    totalTasks,
                    syncState)

                val geodbSyncResult = runGeodbSyncTask(geodatabasesSyncTask, totalTasks, syncState)

                val pelnetixSyncResult = runPelnetixSyncTasks(
                    this@BaseSyncManager,
                    pelnetixSyncTasks,
                    userId,
                    applicationId,
                    totalTasks,
                    syncState
                )

                val ebuilderSyncResult = runEbuilderSyncTasks(
                    this@BaseSyncManager,
                    ebuilderSyncTasks,
                    userId,
                    totalTasks,
                    syncState,
                    applicationId
                )

                // set final state
                if (unitySyncResult.status == SimpleTaskResult.FAILURE.status ||
                    (geodbSyncResult.status == SimpleTaskResult.FAILURE.status && !geodbSyncResult.optional) ||
                    pelnetixSyncResult.status == SimpleTaskResult.FAILURE.status ||
                    ebuilderSyncResult.status == SimpleTaskResult.FAILURE.status) {
                    // A failure anywhere fails the whole run, except a geodatabase failure marked
                    // optional. Failure takes priority over cancellation.
                    syncState.syncStatus.value = FAILED
                    syncProgress.syncFailed()
                }
                else
                    if (unitySyncResult.status == SimpleTaskResult.CANCELLED.status ||
                        geodbSyncResult.status == SimpleTaskResult.CANCELLED.status ||
                        pelnetixSyncResult.status == SimpleTaskResult.CANCELLED.status ||
                        ebuilderSyncResult.status == SimpleTaskResult.CANCELLED.status) {
                        // The status is left as CANCELLED, as set by cancelSync. Only the progress
                        // display is updated.
                        syncProgress.cancelSync()
                    }
                    else {
                        syncState.syncStatus.value = COMPLETE
                        syncProgress.completeSync()
                        // Milliseconds scaled to nanoseconds, so precision is one millisecond.
                        // Example: 2,000 ms becomes 2,000,000,000.
                        lastSyncTimeNanos = Clock.System.now().toEpochMilliseconds() * 1000000
                    }
            }

            // Clear caches after a sync
            Cache.clearCaches()
        }
        catch (ex: Exception) {
            // The caught exception sets FAILED, so the status collector still calls postSync. The
            // cache clearing above is skipped on this path.
            errorLog("SYNC: BaseSyncManager.sync Sync error", ex)
            syncState.syncStatus.value = FAILED
            syncProgress.syncFailed()
        }
        finally {
            keepScreenAwake(false)
        }
        info("SYNC: BaseSyncManager.sync end (this is the main sync function)")
    }

    /**
     * Runs geodatabase tasks in order and returns the last result. A non-optional failure stops
     * the loop early. A failure in an optional task is replaced by the next task's result. An
     * empty list returns SUCCESS.
     */
    private suspend fun runGeodbSyncTask(
        syncTaskParams: List<SyncTaskParams>,
        totalTasks: Int,
        syncState: SyncState
    ): SimpleTaskResult {
        var optional: Boolean
        var syncResult =  SimpleTaskResult.SUCCESS
        var remainingTasks = syncTaskParams.size

        for (syncTask in syncTaskParams) {
            // Decremented before the cancel check, so a task skipped by cancellation still counts
            // as done.
            remainingTasks -= 1
            if (syncState.syncStatus.value == CANCELLED) { // sync cancelled?
                break
            }

            // The optional flag is written onto the returned result, so sync can ignore the
            // failure of an optional geodatabase task.
            syncResult = runGeodatabaseSyncTask(syncTask.syncTask)

            optional = syncTask.syncTask.isOptional
            syncResult.optional = optional
            if (syncResult == SimpleTaskResult.FAILURE && !optional) {
                break
            }

            // This uses the overall totalTasks but only this group's remaining count. Example:
            // with totalTasks 10 and 2 geodatabase tasks, the first reports (10 - 1) / 10 = 0.9
            // and the second 1.0.
            val percentComplete =
                (totalTasks - remainingTasks)
                    .toFloat() / totalTasks
            syncProgress.updatePercentComplete(percentComplete)

        }

        // A cancel seen at any point replaces the result, even a failure, with CANCELLED.
        if (syncState.syncStatus.value == CANCELLED) {
            syncResult = SimpleTaskResult.CANCELLED
        }

        return syncResult
    }

    /**
     * Only SyncTask.GEODATABASES does any work here. Any other task returns SUCCESS without
     * action. Exceptions become FAILURE results instead of reaching sync's own catch.
     */
    private suspend fun BaseSyncManager.runGeodatabaseSyncTask(syncTask: SyncTask): SimpleTaskResult {
        try {
            if(syncTask == SyncTask.GEODATABASES) {
                syncProgress.showSyncProgress(text(SharedRes.strings.sync_geodatabases))

                // Receives the manager's consumerScope, so work it launches there lives in the
                // same scope as the queue consumer.
                geodatabaseSyncService.syncGeodatabaseEdits(syncState, consumerScope)
            }
            return SimpleTaskResult.SUCCESS
        } catch (ex: IOException) {
            errorLog("Unexpected IOException in GeodatabaseSyncTask ${syncTask} ${ex.message} task", ex)
            return SimpleTaskResult.FAILURE
        } catch (ex: Exception) {
            errorLog("Unexpected Exception in GeodatabaseSyncTask ${syncTask} task ${ex.message}", ex)
            return SimpleTaskResult.FAILURE
        } catch (ex: RuntimeException) {
            errorLog("Unexpected RuntimeException in GeodatabaseSyncTask ${syncTask} task ${ex}", ex)
            return SimpleTaskResult.FAILURE
        }
    }

    /**
     * Saves a fresh config-sync record stamped with the current epoch seconds, the same unit
     * shouldSync compares against. It carries the previous upgradeRequired value forward, or an
     * empty string if there is none.
     */
    suspend fun BaseSyncManager.finishConfigSync(userId: String, projectId: String?, isConstruct: Boolean = false): SimpleTaskResult {

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_finishing_config_sync))
        info("SYNC: Finishing config sync")

        val lastTimeSync = configDataRepository.queryLastConfigSync(userId = userId)
        val upgradeType = lastTimeSync?.upgradeRequired ?: ""

        val configSync = Config_Sync(
            baseURL = UnityApiConfiguration.getBaseURL(),
            checkNumber = "",
            appId = if(isConstruct) {
                // The project id is used as the app id only for construct syncs with a non-null
                // project id. Every other case stores "config".
                projectId ?: "config"
            } else {
                "config"
            },
            timestamp = Clock.System.now().epochSeconds,
            upgradeRequired = upgradeType,
            userId = userId,

        )
        configDataRepository.updateConfigSync(configSync = configSync)
        return SimpleTaskResult.SUCCESS
    }

}
