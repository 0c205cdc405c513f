/*
 * Turns a TMMV2Position from an external receiver into a PositionMetaData that wraps a single
 * PositionMetadataInstance and a JSON point geometry. It copies coordinates, accuracies, dilution
 * values and attitude, then picks heights by how tilt and antenna height are reported. It also
 * builds source and version strings and reads the UTC time, falling back to the system clock.
 * Numeric status codes become text labels. The geometry is built last from the instance's own x, y
 * and spatial reference, so those must be filled first.
 */
package com.welvavex.location.tmmv2

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.PositionMetadataInstance
import com.welvavex.data.repository.calculateTilt
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.kmp.util.debug
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import unnamed.PLATFORM_NAME
import unnamed.platformDescription
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.toInstant
import kotlin.math.abs
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The antennaHeight argument is used only in the non-TIP branch, and only when the receiver
 * reports no antenna height or one of near-zero size.
 */
fun TMMV2Position.toPositionMetaData(
    antennaHeight: Double = 0.0
): PositionMetaData {
    val positionMetadataInstance = PositionMetadataInstance()

    positionMetadataInstance.x = longitude
    positionMetadataInstance.y = latitude
    positionMetadataInstance.verticalAccuracy = vrms
    positionMetadataInstance.horizontalAccuracy = hrms
    positionMetadataInstance.speed = speed
    positionMetadataInstance.hdop = hdop
    positionMetadataInstance.pdop = pdop
    positionMetadataInstance.vdop = vdop
    positionMetadataInstance.bearing = bearing
    positionMetadataInstance.rawTilt = calculateTilt(pitch, roll)
    // Tilt starts out equal to the raw tilt computed from pitch and roll.
    positionMetadataInstance.tilt = positionMetadataInstance.rawTilt
    positionMetadataInstance.tiltX = pitch
    positionMetadataInstance.tiltY = roll
    positionMetadataInstance.rawHamsl = mslHeight?.toDouble()

    // In the TIP case the receiver's heights and antenna height pass through unchanged, and the
    // ground coordinates equal the reported longitude and latitude.
    if (isTIP) {
        // Apply TMM tilt compensation
        positionMetadataInstance.tiltCompensatedPosition = true
        positionMetadataInstance.groundX = longitude
        positionMetadataInstance.groundY = latitude
        positionMetadataInstance.antennaHeight = this.antennaHeight
        positionMetadataInstance.hae = altitude
        positionMetadataInstance.hamsl = mslHeight?.toDouble()
    } else {
        // A receiver antenna height counts only when its magnitude exceeds 0.0001, so 0.00005
        // falls through to the caller's value.
        if (this.antennaHeight != null && abs(this.antennaHeight!!) > 0.0001) {
            positionMetadataInstance.hae = altitude
            positionMetadataInstance.hamsl = mslHeight?.toDouble()
            positionMetadataInstance.antennaHeight = this.antennaHeight
        } else {
            // Heights are lowered by the caller's antenna height: altitude 100.0 with
            // antennaHeight 2.0 gives hae 98.0, and a null altitude or mslHeight stays null.
            positionMetadataInstance.antennaHeight = antennaHeight
            positionMetadataInstance.hae = altitude?.minus(antennaHeight)
            positionMetadataInstance.hamsl = mslHeight?.toDouble()?.minus(
                antennaHeight
            )
        }
    }

    positionMetadataInstance.satellites = satellites
    positionMetadataInstance.source =
        PLATFORM_NAME.toString() + "_External_TMM $receiverModel $appVersion"
    // EPSG 4326, which is WGS 84 latitude and longitude, matching the longitude and latitude
    // stored in x and y.
    positionMetadataInstance.spatialReference = 4326
    positionMetadataInstance.unityVersion =
        " " + PLATFORM_NAME + " " + platformDescription + "] [" + text(SharedRes.strings.user_version) + "]"
    positionMetadataInstance.geoidModel = geoidModel
    positionMetadataInstance.correctionSrs = targetReferenceFrameName
    positionMetadataInstance.epoch = targetReferenceFrameEpoch
    positionMetadataInstance.correctionAge = diffAge?.toLong()
    positionMetadataInstance.geoidHeight = undulation?.toDouble()

    if (isTIP) {
        positionMetadataInstance.groundX = longitude
        positionMetadataInstance.groundY = latitude
    }
    positionMetadataInstance.tiltYaw = this.yaw
    positionMetadataInstance.tiltPitch = this.pitch
    positionMetadataInstance.tiltRoll = this.roll
    positionMetadataInstance.tiltYawPrecision = this.yawPrecision
    positionMetadataInstance.tiltPitchPrecision = this.pitchPrecision
    positionMetadataInstance.tiltRollPrecision = this.rollPrecision
    positionMetadataInstance.battery = this.battery
    // The timestamp is first read as an instant with an offset, then as a local date-time taken as
    // UTC. If both fail, the current clock is used. A null timestamp leaves dateTime unset.
    this.utcTimeStamp?.let { gpsTime ->
        val gpsDateTime = try {
            Instant.Companion.parse(gpsTime)
        } catch (iae: IllegalArgumentException) {
            try {
                LocalDateTime.Companion.parse(gpsTime).toInstant(UtcOffset.Companion.ZERO)
            } catch (iae2: IllegalArgumentException) {
                debug("Falling back to system time as failed to parse GPS time from TMM $gpsTime ${iae.message} ${iae2.message}")
                Clock.System.now()
            }
        }

        positionMetadataInstance.dateTime = gpsDateTime.toDeprecatedInstant()
    }

    // Only codes 1, 2, 4 and 5 are named; any other code, such as 3 or null, gives
    // "Android_Unknown_".
    positionMetadataInstance.fixType = when (this.diffStatus) {
        1 -> "TMM_Autonomous"
        2 -> "TMM_DGPS"
        4 -> "TMM_Fixed"
        5 -> "TMM_Float"
        else -> "Android_Unknown_"
    }

    // Subscription codes map to localized labels; an unlisted code or null gives an empty string.
    positionMetadataInstance.rtkStatus = when (this.subscriptionType) {
        0 -> text(SharedRes.strings.tmm_subscription_type_free)
        1 -> text(SharedRes.strings.tmm_subscription_type_meter)
        2 -> text(SharedRes.strings.tmm_subscription_type_submeter)
        3 -> text(SharedRes.strings.tmm_subscription_type_decimeter)
        4 -> text(SharedRes.strings.tmm_subscription_type_precision)
        5 -> text(SharedRes.strings.tmm_subscription_type_precision_on_demand)
        100 -> text(SharedRes.strings.tmm_subscription_type_gnss_receiver)
        else -> ""
    }

    val positionMetaData = PositionMetaData()
    // The spatial reference was just set, so in practice this depends on x and y. A null result
    // from MapGeometry.create also leaves geometry null.
    val geometry = if (
        (positionMetadataInstance.x != null) && (positionMetadataInstance.y != null) && (positionMetadataInstance.spatialReference != null)
    ) {
        MapGeometry.create(
            Point(positionMetadataInstance.x!!, positionMetadataInstance.y!!),
            SpatialReference.create(positionMetadataInstance.spatialReference!!)
        )?.formatJsonGeometry()
    } else {
        null
    }

    positionMetaData.geometry = geometry
    positionMetaData.data = mutableListOf(positionMetadataInstance)
    return positionMetaData
}
