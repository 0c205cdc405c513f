/*
 * Converts a position reported by a TMM receiver into the PositionMetaData form that the data
 * layer stores. Each reading is copied into one PositionMetadataInstance. Heights are set by one
 * of three cases. The receiver's timestamp is parsed with two fallbacks, and numeric codes become
 * fix type and subscription labels. The instance is then wrapped together with a JSON point
 * geometry built from its longitude and latitude.
 */
package com.welvavex.location.tmmv2

import com.esri.core.geometry.Geometry
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.PositionMetadataInstance
import com.welvavex.data.repository.calculateTilt
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.kmp.util.debug
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlin.math.abs
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toInstant
import unnamed.PLATFORM_NAME
import unnamed.platformDescription

fun TMMV2Position.toPositionMetaData(antennaHeight: Double = 0.0): PositionMetaData {
    val positionMetaData = PositionMetadataInstance()
    // Missing coordinates become 0.0 rather than null, because x and y feed the point geometry
    // built at the end.
    positionMetaData.x = longitude?.toDouble() ?: 0.0
    positionMetaData.y = latitude?.toDouble() ?: 0.0
    positionMetaData.verticalAccuracy = vrms
    positionMetaData.horizontalAccuracy = hrms
    positionMetaData.speed = speed
    positionMetaData.hdop = hdop
    positionMetaData.pdop = pdop
    positionMetaData.vdop = vdop
    positionMetaData.bearing = bearing
    // The combined tilt is derived from pitch and roll by calculateTilt. tilt starts equal to that
    // raw value, while tiltX and tiltY keep pitch and roll as reported.
    positionMetaData.rawTilt = calculateTilt(pitch, roll)
    positionMetaData.tilt = positionMetaData.rawTilt
    positionMetaData.tiltX = pitch
    positionMetaData.tiltY = roll
    positionMetaData.rawHamsl = mslHeight?.toDouble()

    // Tilt-compensated fixes already give the ground point, so coordinates and heights are stored
    // unchanged and the receiver's own antenna height is recorded.
    if (isTIP) {
        positionMetaData.tiltCompensatedPosition = true
        positionMetaData.groundX = longitude
        positionMetaData.groundY = latitude
        positionMetaData.antennaHeight = this.antennaHeight
        positionMetaData.hae = altitude
        positionMetaData.hamsl = mslHeight?.toDouble()
    } else if (abs(this.antennaHeight) > 0.0001) {
        // The receiver already reports an antenna height, so its heights are taken as they are
        positionMetaData.hae = altitude
        positionMetaData.hamsl = mslHeight?.toDouble()
        positionMetaData.antennaHeight = this.antennaHeight
    } else {
        // Here the unqualified antennaHeight is the function parameter, which shadows the
        // receiver's property. It is subtracted from both heights: altitude 100.0 with
        // antennaHeight 2.0 gives hae 98.0. With the default of 0.0, heights stay as reported.
        positionMetaData.antennaHeight = antennaHeight
        positionMetaData.hae = altitude?.minus(antennaHeight)
        positionMetaData.hamsl = mslHeight?.toDouble()?.minus(antennaHeight)
    }
    positionMetaData.satellites = satellites
    positionMetaData.source = "$PLATFORM_NAME" + "_External_TMM " + receiverModel + " " + appVersion
    positionMetaData.spatialReference = 4326
    positionMetaData.unityVersion =
        " $PLATFORM_NAME $platformDescription] [${text(SharedRes.strings.user_version)}]"
    positionMetaData.geoidModel = geoidModel
    positionMetaData.correctionSrs = targetReferenceFrameName
    positionMetaData.epoch = targetReferenceFrameEpoch
    positionMetaData.correctionAge = diffAge?.toLong()
    positionMetaData.geoidHeight = undulation?.toDouble()

    if (isTIP) {
        positionMetaData.groundX = longitude
        positionMetaData.groundY = latitude
    }

    positionMetaData.tiltYaw = yaw
    positionMetaData.tiltPitch = pitch
    positionMetaData.tiltRoll = roll
    positionMetaData.tiltYawPrecision = yawPrecision
    positionMetaData.tiltPitchPrecision = pitchPrecision
    positionMetaData.tiltRollPrecision = rollPrecision
    positionMetaData.battery = battery
    // Tries a full ISO instant first, then a local date-time read as UTC. Only when both fail does
    // it use the device clock, and the logged message comes from the first failure.
    try {
        positionMetaData.dateTime = Instant.parse(utcTimeStamp)
    } catch (iae: IllegalArgumentException) {
        try {
            positionMetaData.dateTime = LocalDateTime.parse(utcTimeStamp)
                .toInstant(UtcOffset.ZERO)
        } catch (iae2: IllegalArgumentException) {
            debug("Falling back to system time as failed to parse GPS time from TMM $utcTimeStamp ${iae.message}")
            positionMetaData.dateTime = Clock.System.now()
        }
    }
    // Status codes outside 1, 2, 4 and 5, such as 3, fall to the unknown label.
    positionMetaData.fixType = when (diffStatus) {
        1 -> "TMM_Autonomous"
        2 -> "TMM_DGPS"
        4 -> "TMM_Fixed"
        5 -> "TMM_Float"
        else -> "Android_Unknown_"
    }
    // Unlisted subscription codes leave rtkStatus as an empty string.
    positionMetaData.rtkStatus = when (subscriptionType) {
        0 -> text(SharedRes.strings.tmm_subscription_type_free)
        1 -> text(SharedRes.strings.tmm_subscription_type_meter)
        2 -> text(SharedRes.strings.tmm_subscription_type_submeter)
        3 -> text(SharedRes.strings.tmm_subscription_type_decimeter)
        4 -> text(SharedRes.strings.tmm_subscription_type_precision)
        5 -> text(SharedRes.strings.tmm_subscription_type_precision_on_demand)
        100 -> text(SharedRes.strings.tmm_subscription_type_gnss_receiver)
        else -> ""
    }
    // The !! holds because spatialReference was set to 4326 above. geometry is null when
    // MapGeometry.create returns null, and data carries the single filled instance.
    return PositionMetaData().apply {
        geometry = MapGeometry.create(
            Point(positionMetaData.x, positionMetaData.y) as Geometry,
            SpatialReference.create(positionMetaData.spatialReference!!)
        )?.formatJsonGeometry()
        data = mutableListOf(positionMetaData)
    }
}
