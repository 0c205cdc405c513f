package com.welvavex.location

import com.welvavex.data.repository.PositionMetaData
import kotlinx.coroutines.flow.Flow

/**
 * Abstraction over different GPS sources.
 *
 * The app can get location data from sources such as
 * - the device's internal GPS, or
 * - an external TMMv2 device.
 */
internal interface LocationSourceInterface {
    /**
     * Antenna height
     */
    var antennaHeight: Double

    /**
     * Begins producing values on getExtendedLocationsFlow; suspends while the source starts.
     */
    suspend fun startTracking()

    /**
     * Start producing heading data
     */
    suspend fun startUpdatingHeading() {}

    /**
     * Not suspending, so it can be called outside a coroutine.
     */
    fun stopTracking()

    /**
     * A Flow of extended location data objects
     */
    fun getExtendedLocationsFlow(): Flow<PositionMetaData?>
}
