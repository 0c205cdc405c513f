/*
 * Holds position metadata for a captured feature: a geometry JSON string and an ordered list of
 * PositionMetadataInstance readings. The display lookup, raw lookup, set and external-source check
 * all work on the last reading, while the point-level ESRI mapping reads the first. Fields are
 * addressed by the exact name of a Field constant, so getDisplayValue formats values for the UI,
 * getValue returns plain strings and set parses strings back into typed properties. Top-level
 * functions turn the readings into ESRIGNSS field maps, serialize the class, reshape older server
 * JSON into the geometry-plus-data form and combine two axis tilts into one angle.
 */
package com.welvavex.data.repository

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.data.repository.attributedefinition.attributeType.INTERNAL_SPATIAL_REFERENCE
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.warn
import com.welvavex.location.getDistanceText
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import unnamed.PLATFORM_NAME
import unnamed.toString
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan
import unnamed.PlatformName

/**
 * Serialized through the shared json instance, and parseMetadata and toJsonString use the same
 * configuration, so the two stay compatible; only geometry and data are instance state, and the
 * companion's values are not part of the JSON.
 */
@Serializable
class PositionMetaData {
    /**
     * Geometry as JSON text, written by init from MapGeometry.formatJsonGeometry and read back by
     * toMapGeometry and getGeometryDisplayText; it may be null, in which case toMapGeometry
     * rebuilds a point from the latest reading.
     */
    var geometry: String? = null
    /**
     * Readings in arrival order; the last entry counts as the current one for lookups and set, and
     * an empty list makes those lookups return null or "".
     */
    var data: MutableList<PositionMetadataInstance> = mutableListOf()
    /**
     * The constant names must equal the strings callers pass to getDisplayValue, getValue and set,
     * because they are matched with the case-sensitive valueOf, and any other name resolves to
     * unknown.
     */
    enum class Field {
        x, y,
        hae,
        hamsl,
        rawHamsl, geoidHeight,
        fixType, source,
        geoidModel,
        horizontalAccuracy, verticalAccuracy,
        hdop, pdop, vdop,
        satellites,
        dateTime,
        bearing, speed,
        correctionSrs, datumTransformation, datumTransformationForward, antennaHeight, rawX, rawY, correctionAge,
        referenceSystem, tectonicPlate, epoch, rtkStatus,
        groundX, groundY, groundHae, groundHamsl, groundHorizontalAccuracy, groundVerticalAccuracy,
        tiltCompensatedPosition, rawTilt, tilt, tiltX, tiltY, tiltIMU, tiltPitch, tiltYaw, tiltRoll,
        tiltPitchPrecision, tiltYawPrecision, tiltRollPrecision, tiltTolerance, tiltToleranceUnit,
        tiltOutOfToleranceConfirmed, accuracyToleranceUnit, verticalAccuracyTolerance,
        verticalAccuracyOutOfToleranceConfirmed, horizontalAccuracyTolerance, horizontalAccuracyOutOfToleranceConfirmed,
        unityVersion, unknown
    }

    /**
     * The first name of each constant is the same text as the matching FIX_TYPE_ constant in the
     * companion, which is the form stored in PositionMetadataInstance.fixType; UNKNOWN carries
     * only that one name.
     */
    enum class FixType( private vararg val longNames: String) {
        RTK_Fixed("Android_RTK_Fixed", "RTK Fixed"),
        RTK_Float("Android_RTK_Float", "RTK Float"),
        RTK("Android_RTK", "RTK"),
        RTX("Android_RTX", "RTX"),
        DGPS("Android_DGPS", "DGPS"),
        SBAS("Android_SBAS", "SBAS"),
        GPS("Android_GPS", "GPS"),
        XFill("Android_XFILL", "XFill"),
        UNKNOWN("Android_Unknown_"),
        TMM_AUTONOMOUS("TMM_Autonomous", "TMM_Autonomous"),
        TMM_DGPS("TMM_DGPS", "TMM_DGPS"),
        TMM_FIXED("TMM_Fixed", "TMM_Fixed"),
        TMM_FLOAT("TMM_Float", "TMM_Float");
    }

    /**
     * Produces a single digitized reading whose raw coordinates equal x and y, plus the point's
     * geometry JSON in INTERNAL_SPATIAL_REFERENCE; if MapGeometry.create gives null, geometry
     * stays null and toMapGeometry falls back to that reading.
     */
    fun init(point: Point): PositionMetaData {
        val geometry = MapGeometry.create(point, INTERNAL_SPATIAL_REFERENCE)
        return init(geometry?.formatJsonGeometry(), listOf(point.toPositionMetaDataInstance()))
    }

    /**
     * The "_DIGITIZED" suffix makes convertPositionMetadataSourceTypeToEsriFieldSourceType report
     * UserDefined, and the polygon mapping counts such a reading as a manual location.
     */
    private fun Point.toPositionMetaDataInstance() =
        PositionMetadataInstance(x = x, y = y, source = PLATFORM_NAME.toString() + "_DIGITIZED", rawX = x, rawY = y)

    /**
     * Replaces both fields and copies the list into a new mutable list, so later additions do not
     * change the caller's list; it returns this so it can be chained straight after the
     * constructor.
     */
    fun init(geometry: String?, data: List<PositionMetadataInstance>): PositionMetaData {
        this.geometry = geometry
        this.data = data.toMutableList()
        return this
    }

    /**
     * Takes over the other record's geometry in every case and appends only its last reading; with
     * replace the list ends up holding that one reading. If the other record has no readings, an
     * empty PositionMetadataInstance is appended so that the count still grows by one.
     */
    fun addPoint(positionMetaData: PositionMetaData, replace: Boolean = false) {
        geometry = positionMetaData.geometry
        if (replace) {
            data.clear()
        }

        data.add(positionMetaData.data.lastOrNull() ?: PositionMetadataInstance())
    }

    /**
     * Tries the stored geometry first, then a point from the latest reading, then the origin in
     * INTERNAL_SPATIAL_REFERENCE; a missing x or y becomes 0.0.
     */
    fun toMapGeometry(): MapGeometry? {
        geometry?.let {
            // Whatever parseJsonGeometry returns is returned here, so when geometry is set the
            // reading-based fallbacks below are not reached, even if the parse yields null.
            return MapGeometry.parseJsonGeometry(it)
        }

        warn("PositionMetaData: Geometry is null or invalid.")

        data.lastOrNull()?.let {
            // The reading's own spatial reference is used only when no datum transformation is
            // recorded; otherwise the coordinates are placed in INTERNAL_SPATIAL_REFERENCE.
            if (it.datumTransformation == null && it.spatialReference != null) {
                return MapGeometry.create(Point(it.x ?: 0.0, it.y ?: 0.0), SpatialReference.create(it.spatialReference!!))
            } else {
                return MapGeometry.create(Point(it.x ?: 0.0, it.y ?: 0.0), INTERNAL_SPATIAL_REFERENCE)
            }
        }

        return MapGeometry.create(Point(0.0, 0.0), INTERNAL_SPATIAL_REFERENCE)
    }

    /**
     * True only when the latest reading's source contains "External", matched case-sensitively, as
     * in the "_External_TMM" sources; no readings or a null source give false.
     */
    fun isExternalSource(): Boolean {
        data.lastOrNull()?.let { positionMetadata ->
            positionMetadata.source?.let { source ->
                return source.contains("External")
            }
        }
        return false
    }

    /**
     * A name that is not a Field constant is logged and mapped to unknown, which has no branch in
     * the other overload, so the caller gets "". A null result from that overload also becomes "",
     * which means callers cannot tell a missing value from an empty one.
     */
    fun getDisplayValue(name: String, metric: Boolean = false): String {
        val field: Field? = try {
            Field.valueOf(name)
        } catch (ex: Exception) {
            warn("Unrecognised field type: $name")
            Field.unknown
        }

        return getDisplayValue(field, metric) ?: ""
    }

    /**
     * Returns null when there are no readings, when the chosen value is missing, or for fields
     * without a branch (unknown, unityVersion). In the triple-quoted branches, trimIndent drops
     * the blank first and last lines and the shared indent, leaving just the value's text. The "?:
     * return null" inside a template leaves the function before any string is built.
     */
    fun getDisplayValue(field: Field?, metric: Boolean): String? {
        data.lastOrNull()?.let {
            when (field) {
                Field.x -> { return """
                ${(it.x?.toString(6) ?: return null)}
            """.trimIndent() }

                Field.y -> { return """
                ${(it.y?.toString(6) ?: return null)}
            """.trimIndent() }

                Field.rawX -> { return """
                ${(it.rawX)}
            """.trimIndent() }

                Field.rawY -> { return """
                ${(it.rawY)}
            """.trimIndent() }

                Field.groundX -> { return """
                ${(it.groundX ?: return null)}
            """.trimIndent() }

                Field.groundY -> { return """
                ${(it.groundY ?: return null)}
            """.trimIndent() }

                // Height fields go through getValueInDisplayUnit, which turns a missing value into
                // "" rather than null, unlike the other branches.
                Field.hae -> { return getValueInDisplayUnit(it.hae, metric) }
                Field.groundHae -> { return getValueInDisplayUnit(it.groundHae, metric) }
                Field.hamsl -> { return getValueInDisplayUnit(it.hamsl, metric) }
                Field.groundHamsl -> { return getValueInDisplayUnit(it.groundHamsl, metric) }
                Field.rawHamsl -> { return getValueInDisplayUnit(it.rawHamsl, metric) }
                Field.geoidHeight -> { return getValueInDisplayUnit(it.geoidHeight, metric) }
                // Known fix-type codes become a localized label, and other codes are shown as they
                // are stored.
                Field.fixType -> { return getDisplayValueFixType(it.fixType) }
                Field.source -> { return it.source }
                Field.geoidModel -> { return it.geoidModel }

                // A NaN accuracy counts as missing and gives null, so the UI never shows a
                // formatted NaN distance.
                Field.horizontalAccuracy -> { return it.horizontalAccuracy?.takeIf { !it.isNaN() }?.let { _getDistanceText(it,metric) } }
                Field.verticalAccuracy -> { return it.verticalAccuracy?.takeIf { !it.isNaN() }?.let { _getDistanceText(it,metric) } }
                Field.groundHorizontalAccuracy -> { return it.groundHorizontalAccuracy?.takeIf { !it.isNaN() }?.let { _getDistanceText(it,metric) } }
                Field.groundVerticalAccuracy -> { return it.groundVerticalAccuracy?.takeIf { !it.isNaN() }?.let { _getDistanceText(it,metric) } }

                Field.hdop -> { return """
                ${(it.hdop?.takeIf { !it.isNaN() }?.toString() ?: return null)}
            """.trimIndent() }

                Field.pdop -> { return """
                ${(it.pdop?.takeIf { !it.isNaN() }?.toString() ?: return null)}
            """.trimIndent() }

                Field.vdop -> { return """
                ${(it.vdop?.takeIf { !it.isNaN() }?.toString() ?: return null)}
            """.trimIndent() }

                Field.satellites -> { return it.satellites?.toString() }

                // The stored instant is converted to the device's current default time zone before
                // formatting, so the same reading shows a different wall-clock time in another
                // zone.
                Field.dateTime -> {
                    return it.dateTime?.let {
                        com.welvavex.data.repository.util.DateUtilsJvm
                            .format(it.toLocalDateTime(TimeZone.currentSystemDefault()))
                    }
                }

                Field.bearing -> { return """
                ${(it.bearing?.takeIf { !it.isNaN() }?.toString() ?: return null)}
            """.trimIndent() }

                Field.speed -> { return """
                ${(it.speed?.takeIf { !it.isNaN() }?.toString() ?: return null)}
            """.trimIndent() }

                Field.correctionSrs -> { return it.correctionSrs }
                Field.datumTransformation -> { return it.datumTransformation }
                Field.datumTransformationForward -> { return it.datumTransformationForward?.toString() }
                Field.antennaHeight -> { return it.antennaHeight?.takeIf { !it.isNaN() }?.let { _getDistanceText(it,metric) } }
                Field.correctionAge -> { return it.correctionAge?.toString() }
                Field.referenceSystem -> { return it.referenceSystem }
                Field.tectonicPlate -> { return it.tectonicPlate }
                Field.rtkStatus -> { return it.rtkStatus }
                Field.epoch -> { return it.epoch?.toString() }
                Field.tiltCompensatedPosition -> { return it.tiltCompensatedPosition.toString() }
                Field.tiltIMU -> { return """
                ${(it.tiltIMU ?: return null)}
            """.trimIndent() }

                Field.tiltPitch -> { return """
                ${(it.tiltPitch ?: return null)}
            """.trimIndent() }

                Field.tiltYaw -> { return """
                ${(it.tiltYaw ?: return null)}
            """.trimIndent() }

                Field.tiltRoll -> { return """
                ${(it.tiltRoll ?: return null)}
            """.trimIndent() }

                Field.tiltPitchPrecision -> { return """
                ${(it.tiltPitchPrecision ?: return null)}
            """.trimIndent() }

                Field.tiltYawPrecision -> { return """
                ${(it.tiltYawPrecision ?: return null)}
            """.trimIndent() }

                Field.tiltRollPrecision -> { return """
                ${(it.tiltRollPrecision ?: return null)}
            """.trimIndent() }

                // Unlike the other tilt branches, this template has a blank line before its
                // closing line, and trimIndent keeps that inner line, so the result is the value
                // followed by a newline.
                Field.rawTilt -> { return it.rawTilt?.let { """
                ${(it)}
                
            """.trimIndent() } ?: return null}
                Field.tilt -> { return """
                ${(it.tilt ?: return null)}
            """.trimIndent() }

                Field.tiltX -> { return """
                ${(it.tiltX ?: return null)}
            """.trimIndent() }

                Field.tiltY -> { return """
                ${(it.tiltY ?: return null)}
            """.trimIndent() }

                Field.tiltTolerance -> { return """
                ${(it.tiltTolerance ?: return null)}
            """.trimIndent() }

                Field.tiltToleranceUnit -> { return it.tiltToleranceUnit }
                Field.tiltOutOfToleranceConfirmed -> { return it.tiltOutOfToleranceConfirmed?.toString() }
                Field.accuracyToleranceUnit -> { return it.accuracyToleranceUnit }
                Field.verticalAccuracyTolerance -> { return """
                ${(it.verticalAccuracyTolerance ?: return null)}
            """.trimIndent() }

                Field.verticalAccuracyOutOfToleranceConfirmed -> { return it.verticalAccuracyOutOfToleranceConfirmed?.toString() }
                Field.horizontalAccuracyTolerance -> { return """
                ${(it.horizontalAccuracyTolerance ?: return null)}
            """.trimIndent() }

                Field.horizontalAccuracyOutOfToleranceConfirmed -> { return it.horizontalAccuracyOutOfToleranceConfirmed?.toString() }
                else -> {}
            }
        }
        // Reached with no readings, or when the when had no branch that returned.
        return null
    }

    /**
     * Returns plain toString text with no unit conversion and no NaN filtering. The unknown-name
     * warning is inside the let, so it is logged only when there is at least one reading. The
     * fields tiltCompensatedPosition, rawTilt and the three precision fields have no branch here
     * and return null.
     */
    fun getValue(name: String): String?  {
        val field:Field = try {
            Field.valueOf(name)
        } catch (ex: Exception) {
            Field.unknown
        }
        data.lastOrNull()?.let {
            when (field) {
                Field.x -> { return it.x.toString() }
                Field.y -> { return it.y.toString() }
                Field.rawX -> { return it.rawX.toString() }
                Field.rawY -> { return it.rawY.toString() }
                Field.groundX -> { return it.groundX?.toString() }
                Field.groundY -> { return it.groundY?.toString() }
                Field.hae -> { return it.hae?.toString() }
                Field.groundHae -> { return it.groundHae?.toString() }
                Field.hamsl -> { return it.hamsl?.toString() }
                Field.groundHamsl -> { return it.groundHamsl?.toString() }
                Field.rawHamsl -> { return it.rawHamsl?.toString() }
                Field.geoidHeight -> { return it.geoidHeight?.toString() }
                Field.fixType -> { return it.fixType }
                Field.source -> { return it.source }
                Field.geoidModel -> { return it.geoidModel }
                Field.horizontalAccuracy -> { return it.horizontalAccuracy?.toString() }
                Field.verticalAccuracy -> { return it.verticalAccuracy?.toString() }
                Field.groundHorizontalAccuracy -> { return it.groundHorizontalAccuracy?.toString() }
                Field.groundVerticalAccuracy -> { return it.groundVerticalAccuracy?.toString() }
                Field.hdop -> { return it.hdop?.toString() }
                Field.pdop -> { return it.pdop?.toString() }
                Field.vdop -> { return it.vdop?.toString() }
                Field.satellites -> { return it.satellites?.toString() }
                // Uses the same default-time-zone formatting as getDisplayValue, so the text
                // depends on the device's zone.
                Field.dateTime -> { return it.dateTime?.let { com.welvavex.data.repository.util.DateUtilsJvm.format(it.toLocalDateTime(TimeZone.currentSystemDefault())) } }
                Field.bearing -> { return it.bearing?.toString() }
                Field.speed -> { return it.speed?.toString() }
                Field.correctionSrs -> { return it.correctionSrs }
                Field.datumTransformation -> { return it.datumTransformation }
                Field.datumTransformationForward -> { return it.datumTransformationForward?.toString() }
                Field.antennaHeight -> { return it.antennaHeight?.toString() }
                Field.correctionAge -> { return it.correctionAge?.toString() }
                Field.referenceSystem -> { return it.referenceSystem }
                Field.tectonicPlate -> { return it.tectonicPlate }
                Field.rtkStatus -> { return it.rtkStatus }
                Field.epoch -> { return it.epoch?.toString() }
                Field.tiltIMU -> { return it.tiltIMU?.toString() }
                Field.tiltPitch -> { return it.tiltPitch?.toString() }
                Field.tiltYaw -> { return it.tiltYaw?.toString() }
                Field.tiltRoll -> { return it.tiltRoll?.toString() }
                Field.tilt -> { return it.tilt?.toString() }
                Field.tiltX -> { return it.tiltX?.toString() }
                Field.tiltY -> { return it.tiltY?.toString() }
                Field.tiltTolerance -> { return it.tiltTolerance?.toString()}
                Field.tiltToleranceUnit -> { return it.tiltToleranceUnit }
                Field.tiltOutOfToleranceConfirmed -> { return it.tiltOutOfToleranceConfirmed?.toString() }
                Field.accuracyToleranceUnit -> { return it.accuracyToleranceUnit }
                Field.verticalAccuracyTolerance -> { return it.verticalAccuracyTolerance?.toString() }
                Field.verticalAccuracyOutOfToleranceConfirmed -> { return it.verticalAccuracyOutOfToleranceConfirmed?.toString() }
                Field.horizontalAccuracyTolerance -> { return it.horizontalAccuracyTolerance?.toString() }
                Field.horizontalAccuracyOutOfToleranceConfirmed -> { return it.horizontalAccuracyOutOfToleranceConfirmed?.toString() }
                Field.unknown -> {
                    warn("Unrecognised field type: $name")
                    return null
                }
                Field.unityVersion -> return it.unityVersion
                else -> {}
            }
        }
        return null
    }

    /**
     * The last reading, or null when data is empty.
     */
    fun getLatestPosition(): PositionMetadataInstance? {
        return data.lastOrNull()
    }

    /**
     * The default target is the latest reading at the time of the call, and with no readings the
     * call does nothing. The when covers every Field constant without an else, so adding a
     * constant to Field will not compile until a branch is added here.
     */
    fun set(name: String, value: String, metadataInstance: PositionMetadataInstance? = data.lastOrNull()) {
        if (metadataInstance == null) return
        val field: Field = try {
            Field.valueOf(name)
        } catch (ex: Exception) {
            Field.unknown
        }
        when (field) {
            Field.x -> { metadataInstance.x = value.toDouble() }
            Field.y -> { metadataInstance.y = value.toDouble() }
            Field.rawX -> { metadataInstance.rawX = value.toDouble() }
            Field.rawY -> { metadataInstance.rawY = value.toDouble() }
            Field.groundX -> { metadataInstance.groundX = value.toDoubleOrNull() }
            Field.groundY -> { metadataInstance.groundY = value.toDoubleOrNull() }
            Field.hae -> { metadataInstance.hae = value.toDoubleOrNull() }
            Field.groundHae -> { metadataInstance.groundHae = value.toDoubleOrNull() }
            Field.hamsl -> { metadataInstance.hamsl = value.toDoubleOrNull() }
            Field.groundHamsl -> { metadataInstance.groundHamsl = value.toDoubleOrNull() }
            Field.rawHamsl -> { metadataInstance.rawHamsl = value.toDoubleOrNull() }
            Field.geoidHeight -> { metadataInstance.geoidHeight = value.toDoubleOrNull() }
            Field.fixType -> { metadataInstance.fixType = value }
            Field.source -> { metadataInstance.source = value }
            Field.geoidModel -> { metadataInstance.geoidModel = value }
            Field.horizontalAccuracy -> { metadataInstance.horizontalAccuracy = value.toDoubleOrNull() }
            Field.verticalAccuracy -> { metadataInstance.verticalAccuracy = value.toDoubleOrNull() }
            Field.groundHorizontalAccuracy -> { metadataInstance.groundHorizontalAccuracy = value.toDoubleOrNull() }
            Field.groundVerticalAccuracy -> { metadataInstance.groundVerticalAccuracy = value.toDoubleOrNull() }
            Field.hdop -> { metadataInstance.hdop = value.toDoubleOrNull() }
            Field.pdop -> { metadataInstance.pdop = value.toDoubleOrNull() }
            Field.vdop -> { metadataInstance.vdop = value.toDoubleOrNull() }
            // Non-integer text, for example "7.0", stores null.
            Field.satellites -> { metadataInstance.satellites = value.toIntOrNull() }
            // The text is parsed as a local date-time, read in the device's current default time
            // zone, and converted to the Instant type used by dateTime; text that does not parse
            // throws.
            Field.dateTime -> { metadataInstance.dateTime = value.toLocalDateTime().toInstant(TimeZone.currentSystemDefault()).toDeprecatedInstant() }
            Field.bearing -> { metadataInstance.bearing = value.toDoubleOrNull() }
            Field.speed -> { metadataInstance.speed = value.toDoubleOrNull() }
            Field.correctionSrs -> { metadataInstance.correctionSrs = value }
            Field.datumTransformation -> { metadataInstance.datumTransformation = value }
            // toBoolean gives true only for "true" in any letter case, and every other text,
            // including "1", stores false.
            Field.datumTransformationForward -> { metadataInstance.datumTransformationForward = value.toBoolean() }
            Field.antennaHeight -> { metadataInstance.antennaHeight = value.toDoubleOrNull() }
            // toLong throws on text that is not a whole number, so "1.5" fails rather than storing
            // null.
            Field.correctionAge -> { metadataInstance.correctionAge = value.toLong() }
            Field.referenceSystem -> { metadataInstance.referenceSystem = value }
            Field.tectonicPlate -> { metadataInstance.tectonicPlate = value }
            Field.rtkStatus -> { metadataInstance.rtkStatus = value }
            Field.epoch -> { metadataInstance.epoch = value.toDoubleOrNull() }
            Field.tiltCompensatedPosition -> { metadataInstance.tiltCompensatedPosition = value.toBoolean() }
            Field.tiltIMU -> { metadataInstance.tiltIMU = value.toDoubleOrNull() }
            Field.tiltPitch -> { metadataInstance.tiltPitch = value.toDoubleOrNull() }
            Field.tiltYaw -> { metadataInstance.tiltYaw = value.toDoubleOrNull() }
            Field.tiltRoll -> { metadataInstance.tiltRoll = value.toDoubleOrNull() }
            Field.tiltPitchPrecision -> { metadataInstance.tiltPitchPrecision = value.toDoubleOrNull() }
            Field.tiltYawPrecision -> { metadataInstance.tiltYawPrecision = value.toDoubleOrNull() }
            Field.tiltRollPrecision -> { metadataInstance.tiltRollPrecision = value.toDoubleOrNull() }
            Field.rawTilt -> { metadataInstance.rawTilt = value.toDoubleOrNull() }
            Field.tilt -> { metadataInstance.tilt = value.toDoubleOrNull() }
            Field.tiltX -> { metadataInstance.tiltX = value.toDoubleOrNull() }
            Field.tiltY -> { metadataInstance.tiltY = value.toDoubleOrNull() }
            Field.tiltTolerance -> { metadataInstance.tiltTolerance= value.toDoubleOrNull() }
            Field.tiltToleranceUnit -> { metadataInstance.tiltToleranceUnit = value }
            Field.tiltOutOfToleranceConfirmed -> { metadataInstance.tiltOutOfToleranceConfirmed = value.toBoolean() }
            Field.accuracyToleranceUnit -> { metadataInstance.accuracyToleranceUnit = value }
            Field.verticalAccuracyTolerance -> { metadataInstance.verticalAccuracyTolerance = value.toDoubleOrNull() }
            Field.verticalAccuracyOutOfToleranceConfirmed -> { metadataInstance.verticalAccuracyOutOfToleranceConfirmed = value.toBoolean() }
            Field.horizontalAccuracyTolerance -> { metadataInstance.horizontalAccuracyTolerance = value.toDoubleOrNull() }
            Field.horizontalAccuracyOutOfToleranceConfirmed -> { metadataInstance.horizontalAccuracyOutOfToleranceConfirmed = value.toBoolean() }
            // An unrecognised name is only logged, and no property changes.
            Field.unknown -> { warn("Unrecognised position meta data field type: $name") }
            Field.unityVersion -> metadataInstance.unityVersion = value
        }
    }

    companion object {
        private const val serialVersionUID: Long = 4038980006092335179
        const val NAME = "name"
        const val LABEL = "label"
        const val DISPLAY_VALUE = "display_value"
        const val VALUE = "value"
        /**
         * The codes stored in fixType; getDisplayValueFixType compares against these constants,
         * and convertPositionMetadataFixTypeToEsriFieldFixType compares against the same text
         * written as literals.
         */
        const val FIX_TYPE_RTK_FIXED = "Android_RTK_Fixed"
        const val FIX_TYPE_RTK_FLOAT = "Android_RTK_Float"
        const val FIX_TYPE_GPS = "Android_GPS"
        const val FIX_TYPE_DGPS = "Android_DGPS"
        const val FIX_TYPE_UNKNOWN = "Android_Unknown_"

        const val FIX_TYPE_TMM_AUTONOMOUS = "TMM_Autonomous"
        const val FIX_TYPE_TMM_DGPS = "TMM_DGPS"
        const val FIX_TYPE_TMM_FIXED = "TMM_Fixed"
        const val FIX_TYPE_TMM_FLOAT = "TMM_Float"

        /**
         * Maps a receiver name to its short model name, for example "Welvavex PG200" gives "R1";
         * unmatched names are returned unchanged.
         */
        fun getModel(rawModel: String): String {
            return when(rawModel) {
                "Welvavex DA2" -> "DA2"
                "Welvavex R2" -> "R2"
                "Welvavex PG200" -> "R1"
                "Welvavex R10-2" -> "R10-2"
                else -> rawModel
            }
        }

        /**
         * Any decoding failure is logged with its message and gives null, so callers must handle
         * null instead of catching an exception.
         */
        fun parseMetadata(metadata: String): PositionMetaData? = try {
            json.decodeFromString<PositionMetaData>(metadata)
        } catch (e: Exception) {
            warn("Error parsing PositionMetaData json: " + e.message)
            null
        }

        protected const val MAX_SANE_TIME_MILLIS = 7258118400000L // 1st Jan 2200

        /**
         * Lives in the companion, so this value is shared by every PositionMetaData;
         * MAX_LOG_FREQUENCY_MILLIS is 30000 ms, which is 30 seconds.
         */
        protected var lastErrorLogMillis: Long = 0L
        protected const val MAX_LOG_FREQUENCY_MILLIS = 30000L
    }

    /**
     * Parses geometry again on every call and gives null when geometry is null or the parse gives
     * null.
     */
    fun getGeometryDisplayText(isUseMetric: Boolean): String? =
        geometry?.let {
            MapGeometry.parseJsonGeometry(geometry!!)?.let { getDisplayTextForGeometry(it, isUseMetric) }
        }

    /**
     * Differs from _getDistanceText only in the last flag passed to getDistanceText and in turning
     * a null value into "".
     */
    private fun getValueInDisplayUnit(value: Double?, metric: Boolean): String =
        value?.let { getDistanceText(value, metric, -1, true, true)
        } ?: ""

    private fun _getDistanceText(distanceInMetres: Double, metric: Boolean): String =
        getDistanceText(distanceInMetres, metric, -1, true, false)

    /**
     * Android and TMM codes for the same fix quality share one label, and the "TMM_Autonomous"
     * literal is the same text as FIX_TYPE_TMM_AUTONOMOUS. For example, "TMM_Fixed" gives the
     * RTK-fixed label, "Android_RTX" is returned unchanged and null gives "".
     */
    private fun getDisplayValueFixType(fixTypeStr: String?) = when (fixTypeStr) {
        FIX_TYPE_GPS, "TMM_Autonomous" -> {
            text(SharedRes.strings.fix_type_gps)
        }
        FIX_TYPE_DGPS, FIX_TYPE_TMM_DGPS -> {
            text(SharedRes.strings.fix_type_dgps)
        }
        FIX_TYPE_RTK_FIXED, FIX_TYPE_TMM_FIXED -> {
            text(SharedRes.strings.fix_type_rtk_fixed)
        }
        FIX_TYPE_RTK_FLOAT, FIX_TYPE_TMM_FLOAT -> {
            text(SharedRes.strings.fix_type_rtk_float)
        }
        else -> {
            fixTypeStr ?: ""
        }
    }
}

/**
 * Checks in order: an exact match on "$PLATFORM_NAME GPS", then the per-platform "_External_TMM"
 * prefixes, then "DIGITIZED" anywhere in the text, all case-sensitive; null and anything else give
 * Unknown. A source built by toPositionMetaDataInstance ends in "_DIGITIZED" and so maps to
 * UserDefined.
 */
fun convertPositionMetadataSourceTypeToEsriFieldSourceType(source: String?): Short {
    if (source == null) {
        warn("PositionMetaData: Source is null, returning 0")
        return ESRI_SOURCE_TYPE.Unknown.value
    }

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

/**
 * Only the eight listed codes map to an ESRI fix type, so RTK, RTX, SBAS, XFill and the unknown
 * code give null, just as a null fixType does.
 */
fun convertPositionMetadataFixTypeToEsriFieldFixType(fixType: String?): Short? {
    if (fixType == null) {
        warn("PositionMetaData: FixType is null, returning null")
        return null
    }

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

/**
 * Describes a single fix using the first reading, whereas the display methods use the last.
 * correctionAge is widened from Long to Double, and satellites is narrowed with toShort, which
 * wraps values above 32767. With one position, the average RMS fields repeat the single reading's
 * accuracies.
 */
fun PositionMetaData.mapPositionMetadataToEsriFieldValues(): Map<String, Any?> {
    val positionMetaData = this

    if (positionMetaData.data.isEmpty()) return mapOf()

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

/**
 * Aggregates over every reading for lines and polygons, skipping nulls; a field whose readings are
 * all null gives null. For example, horizontal accuracies of 0.5, null and 1.5 give an average of
 * 1.0 and a worst value of 1.5.
 */
fun PositionMetaData.mapPositionMetadataToEsriFieldValuesForPolygonOrPolylineTypes(): Map<String, Any?> {
    //find averages for readings when a field is completed that is not a point field
    if (data.isEmpty()) return mapOf()

    // These local helpers drop nulls before averaging or taking the maximum, so a single missing
    // reading does not make the whole result null.
    fun List<Double?>.avgOrNull(): Double? {
        val filteredList = this.filterNotNull()
        return if (filteredList.isNotEmpty()) filteredList.average() else null
    }

    fun List<Double?>.maxOrNull(): Double? {
        val filteredList = this.filterNotNull()
        return if (filteredList.isNotEmpty()) filteredList.max() else null
    }

    fun worstFixType(receiver: PositionMetaData): Short? {
        // Picks the reading with the largest horizontal accuracy and treats a null accuracy as
        // Double.MIN_VALUE, the smallest positive double. On ties, maxByOrNull keeps the first
        // candidate, so if every accuracy is null the first reading's fix type is used.
        val worstFixType = receiver.data.maxByOrNull { it.horizontalAccuracy ?: Double.MIN_VALUE }
        return convertPositionMetadataFixTypeToEsriFieldFixType(worstFixType?.fixType)
    }

    return mapOf(
            "ESRIGNSS_AVG_H_RMS" to this.data.map { it.horizontalAccuracy }.avgOrNull(),
            "ESRIGNSS_AVG_V_RMS" to this.data.map { it.verticalAccuracy }.avgOrNull(),
            "ESRIGNSS_WORST_H_RMS" to this.data.map { it.horizontalAccuracy }.maxOrNull(),
            "ESRIGNSS_WORST_V_RMS" to this.data.map { it.verticalAccuracy }.maxOrNull(),
            "ESRIGNSS_WORST_FIXTYPE" to worstFixType(this),
            "ESRIGNSS_MANUAL_LOCATIONS" to this.data.count { it.source?.contains("DIGITIZED")?: false },
        )
}

/**
 * Encodes with the same shared json configuration that parseMetadata decodes with.
 */
fun PositionMetaData.toJsonString(): String {
    return json.encodeToString(PositionMetaData.serializer(), this)
}

/**
 * Position metadata from the server in the latest form, {"geometry": ..., "data": [...]}: text in that
 * form is kept as it is, one flat position becomes the one entry of data. Null for blank or unreadable text.
 */
fun parseToLatestPositionMetaDataFormat(metadata: String?): JsonElement? {
    if (metadata.isNullOrBlank()) return null
    // Text that is not valid JSON, or JSON that is not an object (such as an array or a bare
    // number), gives null.
    val element = runCatching { json.parseToJsonElement(metadata) }.getOrNull() as? JsonObject ?: return null
    // An object whose "data" is already an array is returned unchanged; otherwise the whole object
    // becomes the single entry, so {"x":1,"y":2} turns into {"data":[{"x":1,"y":2}]} with no
    // geometry key.
    return if (element["data"] is JsonArray) element else JsonObject(mapOf("data" to JsonArray(listOf(element))))
}

/**
 * Converts degrees to radians so that the kotlin.math tangent functions below, which work in
 * radians, can be used.
 */
private fun toRadians(degrees: Double): Double = (PI * degrees) / 180

private fun toDegrees(radians: Double): Double = (radians * 180) / PI

/**
 * Tilt in degrees
 */
fun calculateTilt(tiltX: Double?, tiltY: Double?): Double? {

    // A missing or NaN component gives null rather than a partial angle.
    if (tiltX == null || tiltY == null) {
        return null
    }

    if (tiltX.isNaN() || tiltY.isNaN()) {
        return null
    }

    // Combines the two axis angles as atan of the square root of tan²(x) plus tan²(y), converted
    // back to degrees. For example, x = 3 and y = 4 give tan values of 0.05241 and 0.06993, a root
    // of 0.08739 and about 4.99°, slightly below the 5° a plain Pythagorean sum would give. When
    // one axis is 0, the result equals the other axis's absolute value.
    return toDegrees(atan(sqrt(tan(toRadians(abs(tiltX))).pow(2) + tan(
        toRadians(abs(tiltY))
    ).pow(2))))
}
