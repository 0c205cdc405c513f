/*
 * Picks a location source from the use-mobile-manager setting and republishes its positions and
 * the tracker's heading through shared flows. The source is either the shared TMM source or a
 * freshly built internal one. The constructor launches two long-lived collectors on an IO scope.
 * One restarts tracking whenever the setting switches source type, stopping before starting. The
 * other pushes antenna height into whichever source is active. Each position gets the current
 * heading as its bearing and is cached with a timestamp, so readers see null once the cached value
 * is 3 seconds old.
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
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class UnityLocationManager(
    private val settingsManager: SettingsManagerInterface,
    val tmmClient: TMMClient,
    private val locationTracker: LocationTracker,
) : UnityLocationManagerInterface {

    /**
     * The comparison is strict: a fix cached at 10.0 s is returned by a read at 12.9 s, but a read
     * at exactly 13.0 s gets null.
     */
    private val STALE_LOCATION_THRESHOLD: Duration = 3.toDuration(DurationUnit.SECONDS)
    private val STALE_HEADING_THRESHOLD: Duration = 3.toDuration(DurationUnit.SECONDS)

    /**
     * Built once and reused on every switch to TMM, whereas startTracking builds a new internal
     * source each time.
     */
    private val tmmLocationSource = TmmLocationSource(tmmClient, locationTracker)
    /**
     * Null while nothing is tracking; it is set only after the chosen source's startTracking
     * returns.
     */
    private var locationSource: LocationSourceInterface? = null

    /**
     * With no replay or buffer, emissions reach only current subscribers; late readers should use
     * the cached getters instead.
     */
    private val headingFlow = MutableSharedFlow<Double?>()

    private val locationFlow = MutableSharedFlow<PositionMetaData?>()
    private var locationFlowJob: Job? = null
    private var headingFlowJob: Job? = null

    private val locationManagerScope = CoroutineScope(Dispatchers.IO)

    private enum class LocationSourceType {
        TMM,
        Internal,
    }

    /**
     * Stays null until the setting first emits; until then no source is started and permission is
     * reported as granted.
     */
    private var locationSourceType: LocationSourceType? = null

    private var _latestLocationTimestamp: Instant? = null
    private var _latestLocation: PositionMetaData? = null
    override val latestLocation: PositionMetaData?
        get() =
            _latestLocationTimestamp?.let {
                if ((it + STALE_LOCATION_THRESHOLD) > Clock.System.now()) {
                    _latestLocation
                } else null
            }

    private var _latestHeadingTimestamp: Instant? = null
    private var _latestHeading: Double? = null
    private val latestHeading: Double?
        get() =
            _latestHeadingTimestamp?.let {
                if ((it + STALE_HEADING_THRESHOLD) > Clock.System.now()) {
                    _latestHeading
                } else null
            }

    /**
     * Kept so a source created later starts with the latest height rather than zero.
     */
    private var _antennaHeight: Double = 0.0

    override suspend fun getPermissionState(): PermissionState {
        // Only the internal source asks the tracker's permission controller.
        return when (locationSourceType) {
            LocationSourceType.Internal -> locationTracker.getPermissionsController().getPermissionState(Permission.LOCATION)
            LocationSourceType.TMM -> PermissionState.Granted
            else -> PermissionState.Granted
        }
    }

    override fun isTMMEnabledAndActive(): Boolean {
        return (locationSourceType == LocationSourceType.TMM && tmmClient.isConnected())
    }

    override suspend fun requiresPermission(): Boolean {
        // An empty flow or a null value counts as false, so permission is required unless the
        // setting is explicitly true.
        return !(settingsManager.getUseWelvavexMobileManager().firstOrNull() ?: false)
    }

    init {
        info("UnityLocationManager init")

        locationManagerScope.launch {
            try {
                settingsManager.getUseWelvavexMobileManager().collect {
                    // Both null and false select the internal source.
                    val newLocationTypeSource = if (it == true) LocationSourceType.TMM else LocationSourceType.Internal
                    // Repeated emissions of the same value do not restart tracking.
                    if (newLocationTypeSource != locationSourceType) {
                        info("UnityLocationManager useWelvavexMobileManager value changed to: $it. Restarting location tracking.")
                        locationSourceType = newLocationTypeSource

                        // Stopping first cancels the old heading and location jobs before new ones
                        // are launched.
                        stopTracking()

                        try {
                            startTracking()
                        } catch (e: DeniedAlwaysException) {
                            info("Location Permission - Always Denied by User")
                            stopTracking()
                        } catch (e: DeniedException) {
                            info("Location Permission - Denied by User")
                            stopTracking()
                        }
                    }
                }
            } catch (e: Exception) {
                "UnityLocationManager init exception on getUseWelvavexMobileManager().collect".errorLog(e)
                // Rethrowing ends this collector, so later setting changes are no longer acted on.
                throw e
            }
        }

        locationManagerScope.launch {
            try {
                settingsManager.getAntennaHeight().collect {
                    _antennaHeight = it
                    // Updates the running source immediately; a source started later picks up the
                    // value from the stored field.
                    locationSource?.antennaHeight = _antennaHeight
                }
            } catch (e: Exception) {
                "UnityLocationManager init exception on getAntennaHeight().collect".errorLog(e)
                throw e
            }
        }
    }

    override suspend fun startTracking() {
        info("UnityLocationManager startTracking")
        if (locationSourceType == LocationSourceType.TMM) {
            // Returning early, before the jobs below are launched, keeps a repeated call from
            // adding duplicate collectors.
            if (locationSource is TmmLocationSource) return
            if (locationSource != null) stopTracking()
            val source = tmmLocationSource
            // Height is assigned before starting so the first positions already use it.
            source.antennaHeight = _antennaHeight
            source.startTracking()
            locationSource = source
        } else if (locationSourceType == LocationSourceType.Internal) {
            if (locationSource is InternalLocationSource) return
            if (locationSource != null) stopTracking()
            val source = InternalLocationSource(locationTracker)
            source.antennaHeight = _antennaHeight
            source.startTracking()
            locationSource = source
        }

        // If the source type is still null, no source is started, yet this heading job is still
        // launched.
        headingFlowJob =
            locationManagerScope.launch {
                locationTracker.getHeadingFlow()
                    .onStart { emit(null) } // init headingFlow with null value
                    .collect {
                        val heading = it
                        _latestHeading = heading
                        _latestHeadingTimestamp = Clock.System.now()
                        headingFlow.emit(heading)
                    }
            }

        locationFlowJob =
            locationManagerScope.launch {
                try {
                    // Takes the source active at launch; when it is null, the job ends without
                    // emitting anything.
                    val lsi = locationSource ?: return@launch
                    lsi
                        .getExtendedLocationsFlow()
                        .collect {
                            val position = it
                            // A bearing is written only if the heading is fresh, for example 90.0
                            // is stored as the string "90.0", mutating the position in place.
                            latestHeading?.let { heading ->
                                position?.set("bearing", heading.toString())
                            }
                            _latestLocation = position
                            _latestLocationTimestamp = Clock.System.now()
                            locationFlow.emit(position)
                        }
                } catch (e: CancellationException) {
                    // cancellation comes from stopTracking; nothing to do
                } catch (e: Exception) {
                    "UnityLocationManager flowJob exception".errorLog(e)
                    throw e
                }
            }
    }

    override suspend fun stopTracking() {
        info("UnityLocationManager stopTracking")
        // The null emissions happen before the jobs are cancelled, so current subscribers receive
        // them.
        locationSource?.stopTracking()
        locationSource = null
        headingFlow.emit(null)
        // This null is dropped by extendedLocationsFlow, but the cached location is left untouched
        // until it goes stale.
        locationFlow.emit(null)
        locationFlowJob?.cancel()
        headingFlowJob?.cancel()
        headingFlowJob = null
    }

    override fun getHeadingFlow(): Flow<Double?> {
        // Unlike extendedLocationsFlow, this view keeps nulls, which mark the start of collection
        // and the stop of tracking.
        return headingFlow.asSharedFlow()
    }

    /**
     * Nulls are filtered out here, so consumers see only real positions.
     */
    override val extendedLocationsFlow: Flow<PositionMetaData>
        get() = locationFlow.asSharedFlow().filterNotNull()

    override suspend fun getUseMetricUnits(): Flow<Boolean?> {
        return settingsManager.getUseMetricUnits()
    }

    fun bind(
        lifecycle: DummyLifecycleX,
        context: DummyContextX,
        container: DummyContainerX,
    ) {
        // Passes the lifecycle, context and container straight to the tracker.
        locationTracker.bind(lifecycle, context, container)
    }
}
