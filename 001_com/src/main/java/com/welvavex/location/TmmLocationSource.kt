/*
 * Feeds positions from the TMM client into a shared flow of PositionMetaData, while the
 * LocationTracker only drives heading updates. The public constructor sets tmmClient and its
 * callback, which startTracking and stopTracking need.
 */
package com.welvavex.location

import com.welvavex.data.repository.PositionMetaData
import com.welvavex.kmp.location.LocationTracker
import com.welvavex.location.tmmv2.TMMClient
import com.welvavex.location.tmmv2.TMMV2Position
import com.welvavex.location.tmmv2.toPositionMetaData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Use the TMM socket client as a GPS source
 */
internal class TmmLocationSource private constructor(
    private val locationTracker: LocationTracker
) : LocationSourceInterface {
    constructor(tmmSocketClient: TMMClient, locationTracker: LocationTracker) : this(locationTracker) {
        tmmClient = tmmSocketClient
        // Every position the client reports now reaches locationFlow.
        tmmClient.onPositionData = ::onTmmV2Position
    }

    /**
     * With no replay or buffer, emit suspends until current collectors take the value, and a value
     * with no collectors is lost.
     */
    private var locationFlow: MutableSharedFlow<PositionMetaData?> = MutableSharedFlow()
    override var antennaHeight = 0.0
    private lateinit var tmmClient: TMMClient

    internal suspend fun onTmmV2Position(tmmPositionData: TMMV2Position?) {
        locationFlow.emit(tmmPositionData?.toPositionMetaData(0.0))
    }

    override suspend fun startTracking() {
        tmmClient.disconnect()
        tmmClient.connect()
        locationTracker.startUpdatingHeading()
    }

    override fun stopTracking() {
        tmmClient.disconnect()
        locationTracker.stopUpdatingHeading()
    }

    override fun getExtendedLocationsFlow(): Flow<PositionMetaData?> = locationFlow
}
