/*
 * Turns each upstream value into one PositionMetaData record and hands it to the wrapped
 * downstream collector, so it can act as the terminal collector of a flow of ExtendedLocation
 * values. Each emit sends at most one value downstream: either null, or a record holding one
 * PositionMetadataInstance built from the location's coordinates, accuracy, timestamp, altitude,
 * speed and azimuth.
 */
package com.welvavex.location

import com.esri.core.geometry.Point
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.PositionMetadataInstance
import com.welvavex.data.repository.attributedefinition.attributeType.INTERNAL_SPATIAL_REFERENCE
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.kmp.location.ExtendedLocation
import kotlinx.datetime.Instant
import kotlinx.coroutines.flow.FlowCollector
import unnamed.PLATFORM_NAME

// Maps extended locations to position metadata; emits null for a missing location or NaN coordinates.
class ExtendedLocationCollector<T>(
    private val downstream: FlowCollector<PositionMetaData?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked, so a non-null value of another type throws ClassCastException and
        // nothing is emitted.
        val location = (value as ExtendedLocation?) ?: run {
            downstream.emit(null)
            return
        }
        location.location?.coordinates?.let {
            // Returning here ends emit, so the record below is never built from a NaN latitude.
            if (it.latitude.isNaN()) {
                downstream.emit(null)
                return
            }
        }
        location.location?.coordinates?.let {
            if (it.longitude.isNaN()) {
                downstream.emit(null)
                return
            }
        }
        val longitude = location.location.coordinates.longitude
        val latitude = location.location.coordinates.latitude
        downstream.emit(
            PositionMetaData().apply {
                // Point takes longitude as x and latitude as y; if create returns null, geometry
                // is left null.
                geometry =
                    MapGeometry
                        .create(Point(longitude, latitude), INTERNAL_SPATIAL_REFERENCE)
                        ?.formatJsonGeometry()
                data =
                    mutableListOf(
                        PositionMetadataInstance().apply {
                            source = "${PLATFORM_NAME} GPS"
                            x = longitude
                            y = latitude
                            fixType = "GPS"
                            horizontalAccuracy = location.location.coordinatesAccuracyMeters
                            // The timestamp is read as epoch milliseconds, so 1500 becomes 1.5
                            // seconds after the epoch.
                            dateTime = Instant.fromEpochMilliseconds(location.timestampMs)
                            hamsl = location.altitude.altitudeMeters
                            verticalAccuracy = location.altitude.altitudeAccuracyMeters
                            speed = location.speed.speedMps
                            bearing = location.azimuth.azimuthDegrees
                        },
                    )
            },
        )
    }
}
