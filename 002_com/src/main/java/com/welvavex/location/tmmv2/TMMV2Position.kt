package com.welvavex.location.tmmv2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * State representing TMM V2 position data.
 *
 * @property latitudeJsonElement The raw latitude of the position
 * @property longitudeJsonElement The raw longitude of the position
 * @property altitudeJsonElement The raw altitude of the position
 * @property speed The speed of the position
 * @property bearing The bearing of the position
 * @property geoidModel The geoid model
 * @property hrmsJsonElement The raw Horizontal Root Mean Square (HRMS) value
 * @property vrmsJsonElement The raw Vertical Root Mean Square (VRMS) value
 * @property satellites The number of satellites
 * @property totalSatInUse The total number of satellites in use
 * @property totalSatInView The total number of satellites in view
 * @property pdop Position Dilution of Precision (PDOP) value
 * @property hdop Horizontal Dilution of Precision (HDOP) value
 * @property vdop Vertical Dilution of Precision (VDOP) value
 * @property diffAge Age of differential correction
 * @property diffStatus Status of differential correction
 * @property diffID ID of differential correction
 * @property receiverModel The receiver model
 * @property mockProvider The mock provider
 * @property appVersion The app version
 * @property battery The battery
 * @property mslHeight The MSL (Mean Sea Level) height
 * @property undulation The undulation
 * @property utcTimeStamp The UTC timestamp
 * @property gpsTimeStamp The GPS timestamp
 * @property satelliteView The satellite view
 * @property subscriptionType The subscription type
 * @property sourceReferenceFrameName The source reference frame name
 * @property sourceReferenceFrameEpochJsonElement The source reference frame epoch
 * @property targetReferenceFrameEpochJsonElement The target reference frame epoch
 * @property targetReferenceFrameName The target reference frame name
 * @property imuAlignmentStatus The IMU alignment status
 * @property isTIP  The TIP flag
 * @property pitch The pitch
 * @property roll  The roll
 * @property yaw   The yaw
 * @property pitchPrecision    The pitch precision
 * @property rollPrecision    The roll precision
 * @property yawPrecision    The yaw precision
 * @property igsAntenna The IGS antenna
 * @property antennaHeight The antenna height
 *
 */
@Serializable
data class TMMV2Position(
    @SerialName("latitude")
    private val latitudeJsonElement: JsonElement?,

    @SerialName("longitude")
    private val longitudeJsonElement: JsonElement?,

    @SerialName("altitude")
    private val altitudeJsonElement: JsonElement?,

    val speed: Double,

    val bearing: Double,

    val geoidModel: String?,

    @SerialName("hrms")
    private val hrmsJsonElement: JsonElement?,

    @SerialName("vrms")
    private val vrmsJsonElement: JsonElement?,

    val satellites: Int,

    val totalSatInUse: Int,

    val totalSatInView: Int,

    val pdop: Double?,

    val hdop: Double?,

    val vdop: Double?,

    val diffAge: Double?,

    val diffStatus: Int?,

    val diffID: String?,

    val receiverModel: String?,

    val mockProvider: String?,

    val appVersion: String?,

    val battery: Int?,

    val mslHeight: Float?,

    val undulation: Float?,

    val utcTimeStamp: String,

    val gpsTimeStamp: String,

    val satelliteView: List<Satellite>,

    val subscriptionType: Int,

    val sourceReferenceFrameName: String,

    @SerialName("sourceReferenceFrameEpoch")
    private val sourceReferenceFrameEpochJsonElement: JsonElement?,

    @SerialName("targetReferenceFrameEpoch")
    private val targetReferenceFrameEpochJsonElement: JsonElement?,

    val targetReferenceFrameName: String?,

    val imuAlignmentStatus: Int,

    val isTIP: Boolean,

    val pitch: Double?,

    val roll: Double?,

    val yaw: Double?,

    val pitchPrecision: Double?,

    val rollPrecision: Double?,

    val yawPrecision: Double?,

    val igsAntenna: String?,

    val antennaHeight: Double
) {
    /**
     * The latitude of the position, or null when missing or NaN
     */
    val latitude: Double?
        get() = latitudeJsonElement?.jsonPrimitive?.doubleOrNull?.takeIf { !it.isNaN() }

    /**
     * The longitude of the position, or null when missing or NaN
     */
    val longitude: Double?
        get() = longitudeJsonElement?.jsonPrimitive?.doubleOrNull?.takeIf { !it.isNaN() }

    /**
     * The altitude of the position, or null when missing or NaN
     */
    val altitude: Double?
        get() = altitudeJsonElement?.jsonPrimitive?.doubleOrNull?.takeIf { !it.isNaN() }

    /**
     * Horizontal Root Mean Square (HRMS)
     */
    val hrms: Double?
        get() = hrmsJsonElement?.jsonPrimitive?.doubleOrNull?.takeIf { !it.isNaN() }

    /**
     * Vertical Root Mean Square (VRMS)
     */
    val vrms: Double?
        get() = vrmsJsonElement?.jsonPrimitive?.doubleOrNull?.takeIf { !it.isNaN() }

    /**
     * Source Reference Frame Epoch
     */
    val sourceReferenceFrameEpoch: Double?
        get() = sourceReferenceFrameEpochJsonElement?.jsonPrimitive?.doubleOrNull?.takeIf { !it.isNaN() }

    /**
     * Target Reference Frame Epoch
     */
    val targetReferenceFrameEpoch: Double?
        get() = targetReferenceFrameEpochJsonElement?.jsonPrimitive?.doubleOrNull?.takeIf { !it.isNaN() }
}
