/*
 * Adapts a LocationTracker to LocationSourceInterface. Start, heading and stop calls go straight
 * through to the tracker. Each emitted ExtendedLocation becomes a PositionMetaData that holds one
 * PositionMetadataInstance and a geometry built from its longitude and latitude.
 */
package com.welvavex.location

import com.esri.core.geometry.Point
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.PositionMetadataInstance
import com.welvavex.data.repository.attributedefinition.attributeType.INTERNAL_SPATIAL_REFERENCE
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.kmp.location.ExtendedLocation
import com.welvavex.kmp.location.LocationTracker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Instant
import unnamed.PLATFORM_NAME

internal class InternalLocationSource(private val locationTracker: LocationTracker) : LocationSourceInterface {
    override var antennaHeight = 0.0

    override suspend fun startTracking() {
        locationTracker.startTracking()
    }

    override suspend fun startUpdatingHeading() {
        locationTracker.startUpdatingHeading()
    }

    override fun stopTracking() {
        locationTracker.stopTracking()
    }

    /**
     * Null items from the tracker stay null rather than being filtered out, so collectors must
     * handle null.
     */
    override fun getExtendedLocationsFlow(): Flow<PositionMetaData?> =
        locationTracker.getExtendedLocationsFlow()
            .map { extendedLocation ->
                extendedLocation?.toPositionMetaData()
            }

    /**
     * Copies tracker values with their units unchanged: accuracies and altitude in meters, speed
     * in meters per second, bearing in degrees, and the epoch-millisecond timestamp turned into an
     * Instant.
     */
    private fun ExtendedLocation.toPositionMetaData(): PositionMetaData {
        val point = PositionMetadataInstance().apply {
            source = "$PLATFORM_NAME GPS"
            x = location.coordinates.longitude
            y = location.coordinates.latitude
            fixType = "GPS"
            horizontalAccuracy = location.coordinatesAccuracyMeters
            dateTime = Instant.fromEpochMilliseconds(timestampMs)
            hamsl = altitude.altitudeMeters
            verticalAccuracy = altitude.altitudeAccuracyMeters
            // Inside apply, a bare speed refers to the instance's own property, so the label
            // selects the ExtendedLocation's speed instead.
            speed = this@toPositionMetaData.speed.speedMps
            bearing = azimuth.azimuthDegrees
        }

        return PositionMetaData().apply {
            // The !! assertions depend on x and y having been assigned non-null coordinates above.
            // Geometry ends up null when MapGeometry.create returns null.
            geometry = MapGeometry.create(Point(point.x!!, point.y!!), INTERNAL_SPATIAL_REFERENCE)?.formatJsonGeometry()
            data = mutableListOf(point)
        }
    }
}
