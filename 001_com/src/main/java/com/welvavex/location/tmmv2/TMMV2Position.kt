/*
 * Converts a TMMV2Position reading into a PositionMetaData that holds one PositionMetadataInstance
 * and a JSON geometry in spatial reference 4326. Most fields are copied one to one. Heights depend
 * on whether isTIP is set and whether the reading carries its own antenna height. The timestamp is
 * parsed with two fallbacks, and the numeric diffStatus and subscriptionType codes are turned into
 * labels. The geometry is built last from the x and y already stored, so changing those
 * assignments also moves the geometry.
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
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toInstant
import unnamed.PLATFORM_NAME
import unnamed.platformDescription
import kotlin.math.abs

/**
 * The caller's antennaHeight is used only when the reading is not isTIP and its own antennaHeight
 * is within 0.0001 of zero; in that case it is subtracted from altitude and mslHeight.
 */
fun TMMV2Position.toPositionMetaData(
    antennaHeight: Double = 0.0
) : PositionMetaData {
    // A missing longitude or latitude becomes 0.0 for x and y, so the point built at the end never
    // has null coordinates.
    val positionMetaDataInstance = PositionMetadataInstance()

    // uncompensated position
    positionMetaDataInstance.x = longitude ?: 0.0
    positionMetaDataInstance.y = latitude ?: 0.0
    positionMetaDataInstance.verticalAccuracy = vrms
    positionMetaDataInstance.horizontalAccuracy = hrms

    positionMetaDataInstance.speed = speed
    positionMetaDataInstance.hdop = hdop
    positionMetaDataInstance.pdop = pdop
    positionMetaDataInstance.vdop = vdop
    positionMetaDataInstance.bearing = bearing
    // rawTilt is always set, while tilt, tiltX and tiltY are set only in the non-isTIP branch
    // below.
    positionMetaDataInstance.rawTilt = calculateTilt(pitch, roll)
    positionMetaDataInstance.rawHamsl = mslHeight?.toDouble()

    // isTIP readings are flagged as tilt compensated and keep altitude and mslHeight unchanged,
    // together with the reading's own antennaHeight.
    if (this.isTIP) {
        positionMetaDataInstance.tiltCompensatedPosition = true
        positionMetaDataInstance.groundX = longitude
        positionMetaDataInstance.groundY = latitude
        positionMetaDataInstance.antennaHeight = this.antennaHeight
        positionMetaDataInstance.hae = altitude
        positionMetaDataInstance.hamsl = mslHeight?.toDouble()
    } else {
        positionMetaDataInstance.tilt = calculateTilt(pitch, roll)
        positionMetaDataInstance.tiltX = pitch
        positionMetaDataInstance.tiltY = roll

        // use the receiver's antenna height if set, otherwise the given one
        if (abs(this.antennaHeight) > 0.0001) {
            positionMetaDataInstance.hae = altitude
            positionMetaDataInstance.hamsl = mslHeight?.toDouble()
            positionMetaDataInstance.antennaHeight = this.antennaHeight
        } else {
            positionMetaDataInstance.antennaHeight = antennaHeight
            positionMetaDataInstance.hae = altitude?.minus(antennaHeight)
            positionMetaDataInstance.hamsl = mslHeight?.minus(antennaHeight)
        }
    }

    positionMetaDataInstance.satellites = satellites
    positionMetaDataInstance.source = "${PLATFORM_NAME}_External_TMM $receiverModel $appVersion"
    // 4326 is the WGS 84 geographic code, matching x as longitude and y as latitude; it is also
    // what makes the !! on spatialReference further down succeed.
    positionMetaDataInstance.spatialReference = 4326
    positionMetaDataInstance.unityVersion = " $PLATFORM_NAME $platformDescription] [${SharedRes.strings.user_version.text()}]"
    positionMetaDataInstance.geoidModel = geoidModel

    positionMetaDataInstance.correctionSrs = targetReferenceFrameName
    positionMetaDataInstance.epoch = targetReferenceFrameEpoch
    positionMetaDataInstance.correctionAge = diffAge?.toLong()
    positionMetaDataInstance.geoidHeight = undulation?.toDouble()

    if (this.isTIP)
    {
        positionMetaDataInstance.groundX = longitude
        positionMetaDataInstance.groundY = latitude
    }

    positionMetaDataInstance.tiltYaw = yaw
    positionMetaDataInstance.tiltPitch = pitch
    positionMetaDataInstance.tiltRoll = roll
    positionMetaDataInstance.tiltYawPrecision = yawPrecision
    positionMetaDataInstance.tiltPitchPrecision = pitchPrecision
    positionMetaDataInstance.tiltRollPrecision = rollPrecision

    positionMetaDataInstance.battery = battery

    // Parsing first tries an instant with an offset, then a local date-time read as UTC, and
    // finally falls back to the current system clock, so an unparseable timestamp still leaves
    // dateTime set.
    try {
        positionMetaDataInstance.dateTime = Instant.parse(utcTimeStamp)
    } catch (iae: IllegalArgumentException) {
        try {
            positionMetaDataInstance.dateTime = LocalDateTime.parse(utcTimeStamp).toInstant(UtcOffset.ZERO)
        } catch (iae2: IllegalArgumentException) {
            debug("Falling back to system time as failed to parse GPS time from TMM $utcTimeStamp ${iae.message}")
            positionMetaDataInstance.dateTime = Clock.System.now()
        }
    }

    // Any code other than 1, 2, 4 or 5, including 3, gets the fallback label.
    positionMetaDataInstance.fixType = when(diffStatus) {
        1 -> "TMM_Autonomous"
        2 -> "TMM_DGPS"
        4 -> "TMM_Fixed"
        5 -> "TMM_Float"
        else -> "Android_Unknown_"
    }

    // An unknown subscription code gives an empty string rather than null.
    positionMetaDataInstance.rtkStatus = when(subscriptionType) {
        0 -> SharedRes.strings.tmm_subscription_type_free.text()
        1 -> SharedRes.strings.tmm_subscription_type_meter.text()
        2 -> SharedRes.strings.tmm_subscription_type_submeter.text()
        3 -> SharedRes.strings.tmm_subscription_type_decimeter.text()
        4 -> SharedRes.strings.tmm_subscription_type_precision.text()
        5 -> SharedRes.strings.tmm_subscription_type_precision_on_demand.text()
        100 -> SharedRes.strings.tmm_subscription_type_gnss_receiver.text()
        else -> ""
    }

    val positionMetaData = PositionMetaData()
    // formatJsonGeometry is called through ?., so geometry stays null if MapGeometry.create
    // returns null.
    positionMetaData.geometry = MapGeometry.create(Point(positionMetaDataInstance.x, positionMetaDataInstance.y), SpatialReference.create(positionMetaDataInstance.spatialReference!!))?.formatJsonGeometry()
    positionMetaData.data = mutableListOf(positionMetaDataInstance)

    return positionMetaData
}
