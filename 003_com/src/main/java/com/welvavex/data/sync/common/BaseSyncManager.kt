/*
 * Coordinates data synchronisation. The public entry points check connectivity and the shared
 * SyncState, choose a SyncTaskSet and pass it through performSync to queueSyncTasks, which puts a
 * SyncItem on a buffered channel. A single consumer coroutine started in init takes items one at a
 * time and runs sync. sync splits the tasks by name prefix, runs the geodatabase, Pelnetix, Unity
 * and eBuilder runners in that order, and then sets the final status. SyncState.syncStatus is the
 * state every step reads: entry points back off while it is INPROGRESS, cancellation is signalled
 * by setting it to CANCELLED, and a COMPLETE value restarts the auto-sync download timer through
 * postSync.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.cache.ClearableCache
import com.welvavex.data.keepScreenAwake
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.WorkDataRepositoryInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.repository.util.OperationHandlerInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.runPelnetixSyncTasks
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
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.bootstrap.Config_Sync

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
    internal val globalDataRepository: GlobalDataRepositoryInterface,
    val operationsHandler: OperationHandlerInterface,
    internal val syncState: SyncState,
) : SyncInterface, DbClient {

    val configDatabase: ConfigDatabase by injectDB()
    /**
     * Global preferences supply the auto-sync switch, the regular sync interval used by
     * shouldSync, and the keys read in startAutoSync.
     */
    private val globalPreferences: PrefUtilsInterface by inject(named(PreferenceType.GLOBAL))

    /**
     * Built on the same syncState passed to the constructor, so progress calls and the status
     * updates below work on one shared object.
     */
    val syncProgress = SyncProgress(syncState)

    /**
     * Default values in seconds. The last three are the fallbacks passed to getLongParameter in
     * startAutoSync.
     */
    val DEFAULT_MOBILE_SESSION_TIMEOUT_SECONDS = 120L
    val DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS = 600L
    val DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS = 600L
    val DEFAULT_AUTO_SYNC_DELAY_SECONDS = 10L

    var mobileSessionTimeoutSeconds = DEFAULT_MOBILE_SESSION_TIMEOUT_SECONDS
    var serverVersionStr: String = "-1"
    /**
     * Set only by sync after a fully successful run, as epoch milliseconds multiplied by
     * ONE_MILLI_IN_NANOS. It stays 0 until the first success.
     */
    var lastSyncTimeNanos: Long = 0
        private set
    /**
     * Reset to false each time performSync queues a sync.
     */
    var uploadRequired = false
    /**
     * These hold their defaults until startAutoSync runs with auto sync enabled, and are then
     * overwritten on every such call.
     */
    var autoSyncDownloadIntervalSeconds = DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS
    var autoSyncMinimumUploadIntervalSeconds = DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS
    var autoSyncDelaySeconds = DEFAULT_AUTO_SYNC_DELAY_SECONDS
    /**
     * Replaced on each startAutoSync after the previous timer is cancelled, so only one download
     * timer is armed at a time.
     */
    private var autoSyncTimer: AutoSyncTimer? = null
    private var isAutoSyncEnabled = false
    /**
     * The producer scope only sends to the queue. The consumer scope runs the single draining loop
     * and is also handed to the geodatabase sync service.
     */
    private val producerScope = CoroutineScope(Dispatchers.Default)
    private val consumerScope = CoroutineScope(Dispatchers.Default)
    /**
     * Requests wait here while an earlier sync runs. trySend in queueSyncTasks does not suspend,
     * so a request sent while the buffer is full is not queued.
     */
    private val queue: Channel<SyncItem> = Channel(Channel.BUFFERED)
    /**
     * uploadTimerScope is created by scheduleUploadSync and cancelled by stopAutoSyncTimer.
     * downloadTimerScope is created by startAutoSync and cancelled by the next startAutoSync.
     */
    var uploadTimerScope: CoroutineScope? = null
    var downloadTimerScope: CoroutineScope? = null

    init {
        // Started before any request can arrive, because every manual entry point first reads
        // isConnected().
        connectivityUtil.start()
        // Queued sync requests are run one after another
        consumerScope.launch {
            // Iterating the channel suspends while it is empty. Each item finishes sync before the
            // next is taken, so syncs never overlap. The loop ends only if the channel is closed,
            // which this class never does.
            for (syncItem in queue) {
                // Items taken while the status is CANCELLED are dropped, not retried. For example,
                // if two items are queued and the first is cancelled, the second is skipped. A
                // later queueSyncTasks call resets the status, so newly queued requests still run.
                if (syncState.syncStatus.value != SyncStatus.CANCELLED) {
                    sync(
                        userId = syncItem.userId,
                        runSilently = syncItem.runSilently,
                        syncTaskSet = syncItem.syncTaskSet,
                        applicationId = syncItem.applicationId
                    )
                }
            }
        }

        CoroutineScope(Dispatchers.Default).launch {
            // collectLatest cancels the handler for an older value when a newer status arrives.
            // Only COMPLETE triggers work, which re-arms auto sync after a successful run.
            syncState.syncStatus.collectLatest { syncStatus ->
                when (syncStatus) {

                    SyncStatus.COMPLETE -> {
                        postSync()
                    }

                    else -> {
                    }
                }
            }
        }

        CoroutineScope(Dispatchers.Default).launch {
            OAuthProgress.progressFlow.collect { state ->
                when (state) {
                    OAuthProgress.ProgressState.OAuthInProgress -> {
                    }

                    OAuthProgress.ProgressState.OAuthComplete -> {
                    }
                }

            }
        }


    }

    /**
     * Reached only from the status collector in init, once a sync has set COMPLETE.
     */
    internal suspend fun postSync() {
        info("SYNC: postSync")
        startAutoSync()
    }

    /**
     * Returns as soon as the work is launched in a fresh scope, so the caller cannot wait for the
     * sync itself. The outcome is visible only through syncState and syncProgress.
     */
    override suspend fun manualSync() {
        val currentScope = CoroutineScope(Dispatchers.Default)
        currentScope.launch {
            // When offline, FAILED is reported at once and nothing is queued.
            if (!connectivityUtil.isConnected().value) {
                info("No network connection, cannot sync")
                syncState.syncStatus.value = SyncStatus.FAILED
                syncProgress.syncFailed()
                return@launch
            }

            // A sync is already running, so instead of queueing another, the running one is
            // switched to non-silent.
            if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
                syncState.isRunSilently = false
            } else {
                info("SYNC: manualSync")
                // The organisation is loaded on the IO dispatcher. An eBuilder backend gets
                // EBUILDER_MANUAL_SYNC; anything else, including a null organisation, gets WORK.
                val org = withContext(Dispatchers.IO) { OrganisationLoader(this@BaseSyncManager)(this) }
                val taskSet =
                    if (org != null && org.isEbuilderBackend()) SyncTaskSet.EBUILDER_MANUAL_SYNC else SyncTaskSet.WORK
                // A logged-in user is a precondition: a null user id throws here and no sync is
                // queued.
                val userId = credentialsServiceInterface.getUserId()!!
                performSync(userId, false, taskSet)
            }
        }
    }

    /**
     * Same checks as manualSync, but uses ConfigSyncOrganisationLoader and falls back to
     * PELNETIX_CONFIG for non-eBuilder organisations.
     */
    override suspend fun configSyncForMaintain() {
        val currentScope = CoroutineScope(Dispatchers.Default)
        currentScope.launch {
            if (!connectivityUtil.isConnected().value) {
                info("No network connection, cannot sync")
                syncState.syncStatus.value = SyncStatus.FAILED
                syncProgress.syncFailed()
                return@launch
            }

            if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
                syncState.isRunSilently = false
            } else {
                info("SYNC: config sync")
                val org = withContext(Dispatchers.IO) { ConfigSyncOrganisationLoader(this@BaseSyncManager)(this) }
                val taskSet = if (org != null && org.isEbuilderBackend()) SyncTaskSet.EBUILDER_MANUAL_SYNC else SyncTaskSet.PELNETIX_CONFIG
                val userId = credentialsServiceInterface.getUserId()!!
                performSync(userId, false, taskSet)
            }
        }
    }

    /**
     * Same checks as manualSync. The loader's result is not used, and the task set is always
     * FIELD_VALIDATION_MAINTAIN whatever the backend.
     */
    override suspend fun fieldValidationSyncForMaintain() {
        val currentScope = CoroutineScope(Dispatchers.Default)
        currentScope.launch {
            if (!connectivityUtil.isConnected().value) {
                info("No network connection, cannot sync")
                syncState.syncStatus.value = SyncStatus.FAILED
                syncProgress.syncFailed()
                return@launch
            }
            if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
                syncState.isRunSilently = false
            } else {
                info("SYNC: smart forms config sync")
                withContext(Dispatchers.IO) { FieldValidationOrganisationLoader(this@BaseSyncManager)(this) }
                val taskSet = SyncTaskSet.FIELD_VALIDATION_MAINTAIN
                val userId = credentialsServiceInterface.getUserId()!!
                performSync(userId, false, taskSet)
            }
        }
    }

    /**
     * Same pattern: SmartFormsOrganisationLoader runs first, and the task set is always
     * SMART_FORMS_CONFIG whatever the backend.
     */
    override suspend fun smartFormsConfigSync() {
        val currentScope = CoroutineScope(Dispatchers.Default)
        currentScope.launch {
            if (!connectivityUtil.isConnected().value) {
                info("No network connection, cannot sync")
                syncState.syncStatus.value = SyncStatus.FAILED
                syncProgress.syncFailed()
                return@launch
            }

            if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
                syncState.isRunSilently = false
            } else {
                info("SYNC: smart forms config sync")
                withContext(Dispatchers.IO) { SmartFormsOrganisationLoader(this@BaseSyncManager)(this) }
                val taskSet = SyncTaskSet.SMART_FORMS_CONFIG
                val userId = credentialsServiceInterface.getUserId()!!
                performSync(userId, false, taskSet)
            }
        }
    }

     /**
      * Called from the download timer. It runs silently with WORK, skips the connectivity check,
      * and quietly does nothing when no user id is available.
      */
     suspend fun autoSync() {
         // check if sync is in progress
         if (syncState.syncStatus.value === SyncStatus.INPROGRESS) {
             info("SYNC: autoSync: Sync already in progress.. Not performing sync now.")
             return
         }
         credentialsServiceInterface.getUserId()?.let {
             performSync(it, true, SyncTaskSet.WORK)
         }
     }

    /**
     * The common funnel for every entry point. Stopping the timer here keeps it from firing
     * mid-sync. postSync restarts it only after COMPLETE, so after a failed or cancelled sync the
     * timer stays stopped until startAutoSync is called again.
     */
    suspend override fun performSync(
        userId: String,
        runSilently: Boolean,
        syncTaskSet: SyncTaskSet
    ) {
        if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
            warn("SYNC: performSync Unexpected!!. Sync already in progress.. Not performing sync now.")
            return
        }
        info("SYNC: performSync")
        stopAutoSyncTimer()
        uploadRequired = false
        // The project id becomes the queued item's appId, which sync hands to the runners as
        // applicationId.
        queueSyncTasks(userId, runSilently, syncTaskSet, credentialsServiceInterface.getProjectId())
    }

    /**
     * Example: a last config sync at 1000 s with an interval of 300 s gives true only once the
     * current time exceeds 1300. With no record the timestamp is 0, so the result is true. When
     * the result is false, the progress is marked complete.
     */
    suspend override fun shouldSync(userId: String, appId: String): Boolean {
        val configSync = configDataRepository.queryLastConfigSync(userId = userId, moduleId = appId)
        val lastSyncTimestamp = configSync?.timestamp ?: 0L
        // With the default of 0, any record stamped before the current second passes. A record
        // stamped in the current second does not, because the comparison is strict.
        val syncInterval = globalPreferences.getIntPref("pk_sync_regular_interval_secconds", 0)
        val shouldSync = Clock.System.now().epochSeconds > lastSyncTimestamp + syncInterval
        if (!shouldSync) {
            syncProgress.completeSync()
        }
        return shouldSync
    }

    /**
     * Only sets the flag. runGeodbSyncTask checks it before each task, and the consumer loop
     * checks it before each item. A status other than INPROGRESS is left unchanged.
     */
    suspend override fun cancelSync() {
        val currentSyncStatus = syncState.syncStatus.value
        if (currentSyncStatus == SyncStatus.INPROGRESS) {
            info("SYNC: cancelSync")
            syncProgress.showSyncProgress(text(SharedRes.strings.cancel_sync))
            syncState.syncStatus.value = SyncStatus.CANCELLED
        }
    }

    /**
     * Re-arms auto sync. The previous download scope and timer are cancelled before new ones are
     * created, so repeated calls leave a single timer. A user who is not logged in gets no timer
     * at all.
     */
    suspend override fun startAutoSync() {
        if (!settingsManager.isUserLoggedIn()) {
            info("SYNC: User not logged in, cannot start auto sync")
            return
        }
        info("SYNC: BaseSyncManager.startAutoSync begin")
        val newAutoSyncScope = CoroutineScope(Dispatchers.IO)
        downloadTimerScope?.let {
            info("SYNC: BaseSyncManager.startAutoSync cancelling previous download timer scope")
            it.cancel("SYNC: BaseSyncManager.startAutoSync Cancel previous download timer scope")
        }
        autoSyncTimer?.let {
            info("SYNC: BaseSyncManager.startAutoSync cancelling previous AutoSyncTimer")
            it.cancelTimer()
        }

        downloadTimerScope = newAutoSyncScope

        // Settings are re-read on every call, so a changed preference takes effect the next time a
        // sync completes.
        isAutoSyncEnabled = globalPreferences.getBooleanPref("pk_auto_sync_enable", true)

        if (isAutoSyncEnabled) {
            autoSyncDownloadIntervalSeconds = getLongParameter("pk_auto_sync_download_interval_seconds", DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS)
            autoSyncMinimumUploadIntervalSeconds = getLongParameter("pk_auto_sync_max_upload_frequency_seconds", DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS)
            autoSyncDelaySeconds = getLongParameter("AUTO_SYNC_DELAY_SECONDS", DEFAULT_AUTO_SYNC_DELAY_SECONDS)

            info("SYNC: BaseSyncManager.startAutoSync: download " + autoSyncDownloadIntervalSeconds + " upload " + autoSyncMinimumUploadIntervalSeconds + " delay " + autoSyncDelaySeconds)
            if (isAutoDownload()) {

                info("SYNC: auto sync timer set " + autoSyncDownloadIntervalSeconds)

                // Download timer; a sync still running when the timer fires is cancelled first
                autoSyncTimer = AutoSyncTimer(autoSyncDownloadIntervalSeconds, {
                    // Launched in the new scope, so cancelling downloadTimerScope in the next
                    // startAutoSync also stops this autoSync.
                    newAutoSyncScope.launch {
                        autoSync()
                    }
                }, true, {
                    if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
                        info("SYNC: BaseSyncManager.startAutoSync: cancelling sync in progress")
                        cancelSync()
                        info("SYNC: BaseSyncManager.startAutoSync: cancelling sync complete.")
                    }
                }, newAutoSyncScope)
            }
        } else {
            info("SYNC: startAutoSync: Auto sync disabled.")
        }
    }

    /**
     * Each call creates a fresh IO scope and replaces the reference, so stopAutoSyncTimer and
     * cancelAutoSync reach only the latest one.
     */
    override fun scheduleUploadSync() {
        uploadTimerScope = CoroutineScope(Dispatchers.IO)
        uploadTimerScope?.launch {
            scheduleSync(true)
        }
    }

    override fun getCurrentSyncStatus(): SyncStatus = syncState.syncStatus.value

    /**
     * Forces NOT_STARTED whatever the current status is, and reports a failed state to the
     * progress.
     */
    override suspend fun resetSync() {
        syncState.isRunSilently = false
        syncState.syncStatus.value = SyncStatus.NOT_STARTED
        syncProgress.syncFailed()
    }

    /**
     * Cancels the timer and upload scope but not downloadTimerScope, so an autoSync already
     * launched by the timer carries on.
     */
    override suspend fun stopAutoSyncTimer() {
        info("SYNC: stopAutoSyncTimer begin...")
        autoSyncTimer?.cancelTimer()
        uploadTimerScope?.cancel()
        
        info("SYNC: stopAutoSyncTimer end.")
    }

    /**
     * cancelSync runs inside uploadTimerScope, so it happens only if that scope exists and is
     * still active. The closing cancel() acts on the launched coroutine's own scope.
     */
    override suspend fun cancelAutoSync() {
        info("SYNC: cancelAutoSync")
        autoSyncTimer?.cancelTimer()
        uploadTimerScope?.launch {
            cancelSync()
            cancel()
        }
    }

    /**
     * NOT_STARTED is set before the send, which clears a CANCELLED status so the consumer loop
     * will run this item. The send itself happens later, in producerScope.
     */
    override fun queueSyncTasks(userId: String, runSilently: Boolean, taskSet: SyncTaskSet, appId: String?) {
        syncState.syncStatus.value = SyncStatus.NOT_STARTED
        producerScope.launch {
            queue.trySend(
                SyncItem(userId, runSilently, taskSet, appId)
            )
        }
    }

    /**
     * Runs one queued item. Tasks are split by name prefix, and any prefix not listed goes to the
     * Unity runner. Runners execute in a fixed order: geodatabase, Pelnetix, Unity, eBuilder.
     */
    private suspend fun sync(userId: String, runSilently: Boolean, syncTaskSet: SyncTaskSet, applicationId: String?) {
        // tasks can be null. The !! below then throws, and the catch turns that into FAILED.
        val taskSet = syncTaskSet.tasks
        info("SYNC: BaseSyncManager.sync start (this is the main sync function). Tasks: ${taskSet?.size}")
        try {
            // The screen is kept awake for the whole run; the finally block releases it even when
            // an error occurs.
            keepScreenAwake(true)
            syncState.isRunSilently = runSilently
            syncState.syncStatus.value = SyncStatus.INPROGRESS
            // Publishes which task set is running on the shared event flow.
            SyncProgress.syncEventFlow.update { current ->
                current.copy(syncTaskSet = syncTaskSet)
            }
            val unityTaskSet: MutableList<SyncTaskParams> = mutableListOf()
            val pelnetixTaskSet: MutableList<SyncTaskParams> = mutableListOf()
            val ebuilderTaskSet: MutableList<SyncTaskParams> = mutableListOf()
            val geodatabaseTaskSet: MutableList<SyncTaskParams> = mutableListOf()

            // Total across all four runners. Each runner receives it, so progress is measured
            // against the whole set.
            val totalTasks = syncTaskSet.tasks!!.size

            syncTaskSet.tasks!!.forEach { task ->
                if (task.name.startsWith("PELNETIX")) {
                    pelnetixTaskSet.add(SyncTaskParams(task))
                } else if (task.name.startsWith("EBUILDER")) {
                    ebuilderTaskSet.add(SyncTaskParams(task))
                }
                else if (task.name.startsWith("GEODATABASES")) {
                    geodatabaseTaskSet.add(SyncTaskParams(task))
                }
                else {
                    unityTaskSet.add(SyncTaskParams(task))
                }
            }

            // All four runners always run in turn, even after an earlier one has failed. Their
            // results are combined only at the end.
            withContext(Dispatchers.IO) {

                val geodbTaskResult = runGeodbSyncTask(geodatabaseTaskSet, totalTasks, syncState)
                val pelnetixTaskResult = runPelnetixSyncTasks(
                    pelnetixTaskSet,
                    userId,
                    applicationId,
                    totalTasks,
                    syncState
                )
                val unityTaskResult =
                    runUnitySyncTasks(
                        unityTaskSet,
                        userId,
                        applicationId,
                        totalTasks,
                        syncState
                    )

                val ebuilderTaskResult = runEbuilderSyncTasks(ebuilderTaskSet, userId, totalTasks, syncState, applicationId,)
                // Precedence: any FAILURE makes the whole sync FAILED. Otherwise any CANCELLED
                // reports cancellation without changing the status here. Otherwise the sync is
                // COMPLETE. For example, Unity CANCELLED plus eBuilder FAILURE gives FAILED.
                if (geodbTaskResult.status == SimpleTaskResult.FAILURE.status || unityTaskResult.status == SimpleTaskResult.FAILURE.status || pelnetixTaskResult.status == SimpleTaskResult.FAILURE.status || ebuilderTaskResult.status == SimpleTaskResult.FAILURE.status) {
                    syncState.syncStatus.value = SyncStatus.FAILED
                    syncProgress.syncFailed()
                } else if (geodbTaskResult.status == SimpleTaskResult.CANCELLED.status || unityTaskResult.status == SimpleTaskResult.CANCELLED.status || pelnetixTaskResult.status == SimpleTaskResult.CANCELLED.status || ebuilderTaskResult.status == SimpleTaskResult.CANCELLED.status) {
                    syncProgress.cancelSync()
                } else {
                    // Setting COMPLETE triggers postSync through the collector in init, which
                    // re-arms the auto-sync timer.
                    syncState.syncStatus.value = SyncStatus.COMPLETE
                    syncProgress.completeSync()
                    lastSyncTimeNanos = Clock.System.now().toEpochMilliseconds()*ONE_MILLI_IN_NANOS
                }
            }
            // Caches are cleared after every run that did not throw, whatever its result.
            ClearableCache.clearCaches()
        } catch (e: Exception) {
            // Any exception, including the null task list, ends as FAILED with the failure shown
            // in the progress.
            errorLog("SYNC: BaseSyncManager.sync Sync error", e)
            syncState.syncStatus.value = SyncStatus.FAILED
            syncProgress.syncFailed()
        } finally {
            keepScreenAwake(false)
        }
        info("SYNC: BaseSyncManager.sync end (this is the main sync function)")
    }

    /**
     * Returns the last task's result, or CANCELLED if the status is CANCELLED when the loop ends;
     * an empty list gives SUCCESS. A failed optional task does not stop the loop, but if it is the
     * last task its FAILURE is what gets returned.
     */
    private suspend fun runGeodbSyncTask(
        geodatabaseSyncTask: List<SyncTaskParams>,
        totalTasks: Int,
        syncState: SyncState
    ): SimpleTaskResult {
        var geodatabaseTasksLeft = geodatabaseSyncTask.size
        var geodatabaseSyncResult = SimpleTaskResult.SUCCESS

        for (geodatabaseTask in geodatabaseSyncTask) {
            geodatabaseTasksLeft--

            if (syncState.syncStatus.value == SyncStatus.CANCELLED) {
                break
            }

            // The task's isOptional flag is copied onto the result, so the check below can tell a
            // tolerated failure from one that stops the loop.
            geodatabaseSyncResult = runGeodatabaseSyncTask(
                this@BaseSyncManager,
                geodatabaseTask.syncTask
            ).also { it.optional = geodatabaseTask.syncTask.isOptional }

            if (geodatabaseSyncResult == SimpleTaskResult.FAILURE && !geodatabaseSyncResult.optional) {
                break
            }

            syncProgress.updatePercentComplete((totalTasks - geodatabaseTasksLeft).toFloat() / totalTasks)
        }

        return if (syncState.syncStatus.value == SyncStatus.CANCELLED) {
            SimpleTaskResult.CANCELLED
        } else {
            geodatabaseSyncResult
        }
    }

    /**
     * Only SyncTask.GEODATABASES does any work; every other task reports SUCCESS without doing
     * anything. Exceptions are logged and turned into FAILURE rather than passed on.
     */
    private suspend fun runGeodatabaseSyncTask(
        manager: BaseSyncManager,
        syncTask: SyncTask
    ): SimpleTaskResult {
        try {
            if (syncTask == SyncTask.GEODATABASES) {
                manager.syncProgress.showSyncProgress(text(SharedRes.strings.sync_geodatabases))
                // Given the consumer scope, which is the scope the queued syncs run in.
                manager.geodatabaseSyncService.syncGeodatabaseEdits(
                    syncState = manager.syncState,
                    scope = manager.consumerScope
                )
            }
            return SimpleTaskResult.SUCCESS
        } catch(e: IOException) {
            errorLog("Unexpected IOException in GeodatabaseSyncTask $syncTask ${e.message} task", e)
        } catch(e: Exception) {
            errorLog("Unexpected Exception in GeodatabaseSyncTask $syncTask task ${e.message}", e)
        } catch(e: RuntimeException) {
            errorLog("Unexpected RuntimeException in GeodatabaseSyncTask $syncTask task $e", e)
        }

        return SimpleTaskResult.FAILURE
    }

    /**
     * A member extension, so it can be called only where a BaseSyncManager is the dispatch
     * receiver. It writes a Config_Sync record through updateConfigSync, stamped with the current
     * epoch seconds, and always returns SUCCESS.
     */
    suspend fun BaseSyncManager.finishConfigSync(
        userId: String,
        projectId: String?,
        isConstruct: Boolean = false
    ): SimpleTaskResult {
        this.syncProgress.showSyncProgress(text(SharedRes.strings.sync_finishing_config_sync))
        info("SYNC: Finishing config sync")
        val lastSync =
            this.configDataRepository.queryLastConfigSync(userId = userId)
        // The upgradeRequired value from the user's previous record is carried forward; it is an
        // empty string when there is no previous record.
        val rebuildType = lastSync?.upgradeRequired ?: ""
        // Only a construct sync that has a project id uses that id. For example, isConstruct true
        // with a null projectId, or isConstruct false, both give "config".
        val destinationGUID =
            if (isConstruct) projectId ?: "config" else "config"

        val configSync = Config_Sync(
            UnityApiConfiguration.baseURL,
            "",
            destinationGUID,
            Clock.System.now().epochSeconds,
            rebuildType,
            userId
        )

        this.configDataRepository.updateConfigSync(configSync = configSync)

        return SimpleTaskResult.SUCCESS
    }

}
