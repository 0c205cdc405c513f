package com.welvavex.data.repository

import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.warn
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan
import unnamed.PLATFORM_NAME
import unnamed.PlatformName

fun convertPositionMetadataSourceTypeToEsriFieldSourceType(source: String?): Short {
    if (source == null) {
        warn("PositionMetaData: Source is null, returning 0")
        return ESRI_SOURCE_TYPE.Unknown.value
    }

    // Order matters: a source that has both an external prefix and "DIGITIZED" maps to
    // ExternalGNSS, because the prefix checks run first.
    return when {
        source == "$PLATFORM_NAME GPS" -> ESRI_SOURCE_TYPE.SystemLocationProvider.value
        source.startsWith("${PlatformName.ANDROID}_External_TMM") -> ESRI_SOURCE_TYPE.ExternalGNSS.value
        source.startsWith("${PlatformName.IOS}_External_TMM") -> ESRI_SOURCE_TYPE.ExternalGNSS.value
        source.startsWith("${PlatformName.DESKTOP}_External_TMM") -> ESRI_SOURCE_TYPE.ExternalGNSS.value
        source.contains("DIGITIZED") -> ESRI_SOURCE_TYPE.UserDefined.value
        else -> {
            ESRI_SOURCE_TYPE.Unknown.value
        }
    }
}

fun convertPositionMetadataFixTypeToEsriFieldFixType(fixType: String?): Short? {
    if (fixType == null) {
        warn("PositionMetaData: FixType is null, returning null")
        return null
    }

    // Unrecognised fix types give null rather than a fallback code, unlike the source type, which
    // falls back to Unknown.
    return when (fixType) {
        "TMM_DGPS" -> ESRI_FIX_TYPE.DifferentialGPS.value
        "Android_GPS" -> ESRI_FIX_TYPE.GPS.value
        "Android_DGPS" -> ESRI_FIX_TYPE.DifferentialGPS.value
        "TMM_Autonomous" -> ESRI_FIX_TYPE.GPS.value
        "Android_RTK_Fixed" -> ESRI_FIX_TYPE.Fixed.value
        "Android_RTK_Float" -> ESRI_FIX_TYPE.Float.value
        "TMM_Fixed" -> ESRI_FIX_TYPE.Fixed.value
        "TMM_Float" -> ESRI_FIX_TYPE.Float.value
        else -> {
            null
        }
    }
}

fun PositionMetaData.mapPositionMetadataToEsriFieldValues(): Map<String, Any?> {
    val positionMetaData = this

    // No readings gives an empty map, so no field keys are written at all.
    if (positionMetaData.data.isEmpty()) return mapOf()

    // A point uses only the first reading; later readings are ignored.
    val metaDataForFix = positionMetaData.data.first()

    val source = convertPositionMetadataSourceTypeToEsriFieldSourceType(metaDataForFix.source)

    val fixType = convertPositionMetadataFixTypeToEsriFieldFixType(metaDataForFix.fixType)

    return mapOf(
        "ESRIGNSS_POSITIONSOURCETYPE" to source,
        "ESRIGNSS_RECEIVER" to metaDataForFix.source,
        "ESRIGNSS_LATITUDE" to metaDataForFix.y,
        "ESRIGNSS_LONGITUDE" to metaDataForFix.x,
        "ESRIGNSS_ALTITUDE" to metaDataForFix.hamsl,
        "ESRIGNSS_H_RMS" to metaDataForFix.horizontalAccuracy,
        "ESRIGNSS_V_RMS" to metaDataForFix.verticalAccuracy,
        "ESRIGNSS_FIXDATETIME" to metaDataForFix.dateTime,
        "ESRIGNSS_FIXTYPE" to fixType,
        "ESRIGNSS_CORRECTIONAGE" to metaDataForFix.correctionAge?.toDouble(),
        "ESRIGNSS_STATIONID" to null,
        "ESRIGNSS_NUMSATS" to metaDataForFix.satellites?.toShort(),
        "ESRIGNSS_PDOP" to metaDataForFix.pdop,
        "ESRIGNSS_HDOP" to metaDataForFix.hdop,
        "ESRIGNSS_VDOP" to metaDataForFix.vdop,
        "ESRIGNSS_DIRECTION" to metaDataForFix.bearing,
        "ESRIGNSS_SPEED" to metaDataForFix.speed,
        "ESRISNSR_AZIMUTH" to metaDataForFix.tiltYaw,
        "ESRIGNSS_AVG_H_RMS" to metaDataForFix.horizontalAccuracy,
        "ESRIGNSS_AVG_V_RMS" to metaDataForFix.verticalAccuracy,
        "ESRIGNSS_AVG_POSITIONS" to null, // on a single position this is null
        "ESRIGNSS_H_STDDEV" to null // same ^
    )
}

fun PositionMetaData.mapPositionMetadataToEsriFieldValuesForPolygonOrPolylineTypes(): Map<String, Any?> {
    //find averages for readings when a field is completed that is not a point field
    if (data.isEmpty()) return mapOf()

    fun List<Double?>.avgOrNull(): Double? {
        val filteredList = this.filterNotNull()
        // Nulls are dropped first. An all-null or empty list gives null instead of the NaN that
        // average() returns on empty input.
        return if (filteredList.isNotEmpty()) filteredList.average() else null
    }

    fun List<Double?>.maxOrNull(): Double? {
        val filteredList = this.filterNotNull()
        // The isNotEmpty guard keeps max() from throwing on an empty list.
        return if (filteredList.isNotEmpty()) filteredList.max() else null
    }

    fun worstFixType(receiver: PositionMetaData): Short? {
        // The worst fix is the reading with the largest horizontal accuracy value. A null accuracy
        // ranks as the smallest positive double, so any reported accuracy wins over it. If every
        // accuracy is null, the first reading is picked.
        val worstFixType = receiver.data.maxByOrNull { it.horizontalAccuracy ?: Double.MIN_VALUE }
        return convertPositionMetadataFixTypeToEsriFieldFixType(worstFixType?.fixType)
    }

    // Manual locations counts readings whose source contains "DIGITIZED"; a null source is not
    // counted.
    return mapOf(
            "ESRIGNSS_AVG_H_RMS" to this.data.map { it.horizontalAccuracy }.avgOrNull(),
            "ESRIGNSS_AVG_V_RMS" to this.data.map { it.verticalAccuracy }.avgOrNull(),
            "ESRIGNSS_WORST_H_RMS" to this.data.map { it.horizontalAccuracy }.maxOrNull(),
            "ESRIGNSS_WORST_V_RMS" to this.data.map { it.verticalAccuracy }.maxOrNull(),
            "ESRIGNSS_WORST_FIXTYPE" to worstFixType(this),
            "ESRIGNSS_MANUAL_LOCATIONS" to this.data.count { it.source?.contains("DIGITIZED")?: false },
        )
}

fun PositionMetaData.toJsonString(): String {
    return json.encodeToString(PositionMetaData.serializer(), this)
}

private fun toRadians(degrees: Double): Double = (PI * degrees) / 180

private fun toDegrees(radians: Double): Double = (radians * 180) / PI

/**
 * Tilt in degrees
 */
fun calculateTilt(tiltX: Double?, tiltY: Double?): Double? {

    if (tiltX == null || tiltY == null) {
        return null
    }

    if (tiltX.isNaN() || tiltY.isNaN()) {
        return null
    }

    // Combines the two axis tilts as atan(sqrt(tan²x + tan²y)); signs drop out. Example: 45° and
    // 0° give 45°; 45° and 45° give atan(√2) ≈ 54.7°.
    return toDegrees(atan(sqrt(tan(toRadians(abs(tiltX))).pow(2) + tan(
        toRadians(abs(tiltY))
    ).pow(2))))
}
