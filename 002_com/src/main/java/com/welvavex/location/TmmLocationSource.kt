/*
 * Adapts a TMM client to the location-source contract. Positions pushed by the client are
 * converted and re-emitted on a shared flow, and start and stop drive the client connection and
 * the tracker's heading updates. Only the public constructor assigns the client, and its body runs
 * after the property initializers, so the flow exists before the callback is registered.
 */
package com.welvavex.location

import com.welvavex.data.repository.PositionMetaData
import com.welvavex.kmp.location.LocationTracker
import com.welvavex.location.tmmv2.TMMClient
import com.welvavex.location.tmmv2.TMMV2Position
import com.welvavex.location.tmmv2.toPositionMetaData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class TmmLocationSource private constructor(
    private val locationTracker: LocationTracker
) : LocationSourceInterface {

    constructor(tmmSocketClient: TMMClient, locationTracker: LocationTracker) :
            this(locationTracker) {
        tmmClient = tmmSocketClient
        tmmClient.setOnPositionData(::onTmmV2Position)
    }

    /**
     * No replay or buffer is configured, so positions emitted while nothing collects are lost, and
     * emit waits for slow collectors.
     */
    private var locationFlow = MutableSharedFlow<PositionMetaData?>()

    internal suspend fun onTmmV2Position(tmmPositionData: TMMV2Position?) {
        locationFlow.emit(tmmPositionData?.toPositionMetaData(0.0))
    }

    override var antennaHeight: Double = 0.0
        get() = field
        set(value) {
            field = value
        }
    private lateinit var tmmClient: TMMClient

    override suspend fun startTracking() {
        // Disconnecting first lets a repeated start reset an existing connection.
        tmmClient.disconnect()
        tmmClient.connect()
        locationTracker.startUpdatingHeading()
    }

    override fun stopTracking() {
        tmmClient.disconnect()
        locationTracker.stopUpdatingHeading()
    }

    override fun getExtendedLocationsFlow(): Flow<PositionMetaData?> {
        return locationFlow
    }

}
