/*
 * Converts a stream of device locations into position records, emitting one output for each input,
 * in order. A null item, or one whose latitude or longitude is NaN, becomes null. Any other item
 * is copied into a PositionMetadataInstance, which is then wrapped in a PositionMetaData together
 * with a JSON point geometry. The returned flow is cold, so the upstream is collected anew for
 * each collector.
 */
package com.welvavex.location

import com.esri.core.geometry.Point
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.PositionMetadataInstance
import com.welvavex.data.repository.attributedefinition.attributeType.INTERNAL_SPATIAL_REFERENCE
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.kmp.location.ExtendedLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Instant
import unnamed.PLATFORM_NAME

internal fun Flow<ExtendedLocation?>.transformToPositionMetaData() = flow<PositionMetaData?> {
    this@transformToPositionMetaData.collect {
        // For a null item this chain yields null rather than true, so the item goes to the else
        // branch, where it?.let also emits null.
        if (it?.location?.coordinates?.let { coordinates -> coordinates.latitude.isNaN()
                        || coordinates.longitude.isNaN() } == true) {
            emit(null)
        } else {
            emit(it?.let { location ->
                val positionMetaDataInstance = PositionMetadataInstance().apply {
                    source = "$PLATFORM_NAME GPS"
                    x = location.location.coordinates.longitude
                    y = location.location.coordinates.latitude
                    fixType = "GPS"
                    horizontalAccuracy = location.location.coordinatesAccuracyMeters
                    dateTime = Instant.fromEpochMilliseconds(location.timestampMs)
                    hamsl = location.altitude.altitudeMeters
                    verticalAccuracy = location.altitude.altitudeAccuracyMeters
                    speed = location.speed.speedMps
                    bearing = location.azimuth.azimuthDegrees
                }
                PositionMetaData().apply {
                    // Longitude becomes x and latitude becomes y. If MapGeometry.create returns
                    // null, the safe call leaves geometry null while data still holds the
                    // instance.
                    this.geometry =
                        MapGeometry.create(
                            Point(
                                positionMetaDataInstance.x!!,
                                positionMetaDataInstance.y!!
                            ),
                            INTERNAL_SPATIAL_REFERENCE
                        )?.formatJsonGeometry()
                    this.data = mutableListOf(positionMetaDataInstance)
                }
            })
        }
    }
}
