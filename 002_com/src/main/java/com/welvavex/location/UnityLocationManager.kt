/*
 * Keeps one active location source, chosen by a settings flow as either the TMM client or the
 * platform tracker, and republishes its positions and headings through shared flows. A collector
 * started in init watches that setting and, on each change, records the new source type, stops
 * tracking and starts again, treating a permission denial as a stop. startTracking picks the
 * source, then launches two jobs that cache each non-null heading and position with a receive
 * timestamp and forward every value, nulls included, to the flows. The cached values are readable
 * only within a three-second window, and the antenna height mirrored from settings is handed to a
 * source when it starts.
 */
package com.welvavex.location

import com.welvavex.data.repository.PositionMetaData
import com.welvavex.kmp.location.DummyContainerX
import com.welvavex.kmp.location.DummyContextX
import com.welvavex.kmp.location.DummyLifecycleX
import com.welvavex.kmp.location.LocationTracker
import com.welvavex.kmp.permissions.DeniedAlwaysException
import com.welvavex.kmp.permissions.DeniedException
import com.welvavex.kmp.permissions.Permission
import com.welvavex.kmp.permissions.PermissionState
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.location.tmmv2.TMMClient
import com.welvavex.presenter.settings.SettingsManagerInterface
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onStart
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class UnityLocationManager(
    private val settingsManager: SettingsManagerInterface,
    val tmmClient: TMMClient,
    private val locationTracker: LocationTracker,
) :
    UnityLocationManagerInterface {

    enum class LocationSourceType {
        TMM,
        Internal,
    }

    /**
     * Age is measured from when a value reached this class, not from the fix itself; at three
     * seconds or older the getters return null.
     */
    private val STALE_LOCATION_THRESHOLD = 3.seconds
    private val STALE_HEADING_THRESHOLD = 3.seconds

    /**
     * Built once and reused across restarts, while the internal source is built anew on every
     * start.
     */
    private val tmmLocationSource = TmmLocationSource(tmmClient, locationTracker)
    /**
     * Null while nothing tracks; startTracking checks its concrete type to skip restarting a
     * source that is already running.
     */
    private var locationSource: LocationSourceInterface? = null

    /**
     * No replay, so a value emitted while nobody collects is lost; late subscribers see only later
     * values.
     */
    internal val headingFlow = MutableSharedFlow<Double?>()
    internal val locationFlow = MutableSharedFlow<PositionMetaData?>()
    private var locationFlowJob: Job? = null
    private var headingFlowJob: Job? = null
    private val locationManagerScope = CoroutineScope(Dispatchers.IO)

    /**
     * Null until the setting first emits; until then getPermissionState reports Granted and
     * startTracking starts no source.
     */
    internal var locationSourceType: LocationSourceType? = null
    internal var latestLocationTimestamp: Instant? = null
    internal var _latestLocation: PositionMetaData? = null

    // Only returned while the last fix is younger than the stale threshold.
    override val latestLocation: PositionMetaData?
        get() = if (latestLocationTimestamp?.plus(STALE_LOCATION_THRESHOLD)
                ?.let { it > Clock.System.now() } == true
        ) {
            _latestLocation
        } else {
            null
        }

    internal var latestHeadingTimestamp: Instant? = null
    internal var _latestHeading: Double? = null
    internal var _antennaHeight: Double = 0.0
    /**
     * A heading cached at 10:00:00.0 is returned up to just before 10:00:03.0, then null until a
     * new one arrives.
     */
    val latestHeading: Double?
        get() = if (latestHeadingTimestamp?.plus(STALE_HEADING_THRESHOLD)
                ?.let { it > Clock.System.now() } == true) {
            _latestHeading
        } else {
            null
        }

    /**
     * The TMM path needs no runtime permission, so only the internal source asks the permissions
     * controller.
     */
    override suspend fun getPermissionState(): PermissionState {
        return when (locationSourceType) {
            LocationSourceType.TMM -> PermissionState.Granted
            LocationSourceType.Internal ->
                locationTracker.permissionsController.getPermissionState(Permission.LOCATION)
            else -> PermissionState.Granted
        }
    }

    init {
        info("UnityLocationManager init")
        locationManagerScope.launch {
            try {
                settingsManager.getUseWelvavexMobileManager().collect {
                    val newLocationTypeSource = if (it) {
                        LocationSourceType.TMM
                    } else {
                        LocationSourceType.Internal
                    }

                    // Repeated equal setting values are ignored, so tracking restarts only on a
                    // real switch.
                    if (newLocationTypeSource != locationSourceType) {
                        info("UnityLocationManager useWelvavexMobileManager value changed to: $it. Restarting location tracking.")
                        locationSourceType = newLocationTypeSource
                        // Stopping first ends the old source and cancels its jobs before the new
                        // source starts.
                        stopTracking()
                        try {
                            startTracking()
                        } catch (e: DeniedAlwaysException) {
                            info("Location Permission - Always Denied by User")
                            // Clears whatever startTracking set up before the denial and pushes
                            // null to subscribers.
                            stopTracking()
                        } catch (e: DeniedException) {
                            info("Location Permission - Denied by User")
                            stopTracking()
                        }
                    }
                }
            } catch (e: Exception) {
                errorLog("UnityLocationManager init exception on getUseWelvavexMobileManager().collect", e)
                // Rethrowing ends this collector, so later setting changes no longer switch the
                // source.
                throw e
            }
        }

        locationManagerScope.launch {
            try {
                settingsManager.getAntennaHeight().collect {
                    // Only sources started after this change receive the new height; a running
                    // source keeps its old value.
                    _antennaHeight = it
                }
            } catch (e: Exception) {
                errorLog("UnityLocationManager init exception on getAntennaHeight().collect", e)
                throw e
            }
        }
    }

    override fun isTMMEnabledAndActive() = locationSourceType == LocationSourceType.TMM && tmmClient.isConnected()

    /**
     * True when the setting is false or its flow completes without a value.
     */
    override suspend fun requiresPermission() =
        !(settingsManager.getUseWelvavexMobileManager().firstOrNull() ?: false)

    override suspend fun startTracking() {
        info("UnityLocationManager startTracking")
        when (locationSourceType) {
            LocationSourceType.TMM -> {
                // Returning here also skips launching the two jobs below, so a running source
                // never gets duplicate collectors.
                if (locationSource is TmmLocationSource) {
                    return
                }

                if (locationSource != null) {
                    stopTracking()
                }

                tmmLocationSource.antennaHeight = _antennaHeight
                tmmLocationSource.startTracking()
                locationSource = tmmLocationSource
            }

            LocationSourceType.Internal -> {
                if (locationSource is InternalLocationSource) {
                    return
                }

                if (locationSource != null) {
                    stopTracking()
                }

                locationSource = InternalLocationSource(locationTracker).apply {
                    antennaHeight = _antennaHeight
                    startTracking()
                }
            }
            else -> {}
        }
        // With no source type set, the else branch falls through and both jobs still start; the
        // location job then collects nothing because locationSource is null.
        headingFlowJob = locationManagerScope.launch {
            // The leading null tells subscribers the heading is unknown until the tracker reports.
            locationTracker.headingFlow.onStart { emit(null) }.collect {
                // Nulls are forwarded but leave the cache untouched, so the staleness window
                // decides when the old heading disappears.
                if (it != null) {
                    latestHeadingTimestamp = Clock.System.now()
                    _latestHeading = it
                }
                headingFlow.emit(it)
            }
        }
        locationFlowJob = locationManagerScope.launch {
            try {
                locationSource?.extendedLocationsFlow?.collect {
                    if (it != null) {
                        latestLocationTimestamp = Clock.System.now()
                        _latestLocation = it
                    }
                    locationFlow.emit(it)
                }
            } catch (e: CancellationException) {
                return@launch
            } catch (e: Exception) {
                errorLog("UnityLocationManager flowJob exception", e)
                throw e
            }
        }
    }

    override suspend fun stopTracking() {
        info("UnityLocationManager stopTracking")
        locationSource?.stopTracking()
        locationSource = null
        // Subscribers get null for both streams before the jobs that fed them are cancelled.
        headingFlow.emit(null)
        locationFlow.emit(null)
        locationFlowJob?.cancel()
        headingFlowJob?.cancel()
        headingFlowJob = null
    }

    /**
     * Read-only views, so callers cannot emit into the internal flows.
     */
    override fun getHeadingFlow(): Flow<Double?> = headingFlow.asSharedFlow()

    override fun getExtendedLocationsFlow(): Flow<PositionMetaData?> = locationFlow.asSharedFlow()

    override suspend fun getUseMetricUnits(): Flow<Boolean> {
        return settingsManager.getUseMetricUnits()
    }

    override fun bind(
        lifecycle: DummyLifecycleX,
        context: DummyContextX,
        container: DummyContainerX
    ) {
        // Binding is passed straight to the tracker, which the internal source and heading stream
        // both use.
        locationTracker.bind(lifecycle, context, container)
    }
}
