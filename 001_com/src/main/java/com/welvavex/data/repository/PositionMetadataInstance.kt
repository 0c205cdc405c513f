/*
 * Holds a flat, mutable record of a position reading as kotlinx.serialization data: coordinates
 * with raw and ground variants, heights, accuracy and dilution figures, tilt angles, tolerance
 * settings and a few device values. Every property is a var with a default, so a caller can create
 * an empty instance, fill in only the values it has and serialize the result. The class derives
 * nothing from one field to another, so the code that fills it must keep them consistent.
 */
package com.welvavex.data.repository

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Because every parameter has a default, decoding accepts input with any key missing and leaves
 * that property null, or false for tiltCompensatedPosition. dateTime is read and written as an
 * ISO-8601 string through InstantIso8601Serializer, so a timestamp in another format fails to
 * decode. As a data class, equals and hashCode cover all properties, and since they are vars,
 * changing one after the object is placed in a hash-based set or map changes its hash.
 */
@Serializable
data class PositionMetadataInstance (
    var x: Double? = null,
    var y: Double? = null,
    var rawX: Double? = null,
    var rawY: Double? = null,
    var hae: Double? = null,
    var hamsl: Double? = null,
    var rawHamsl: Double? = null,
    var geoidHeight: Double? = null,
    var fixType: String ? = null,
    var source: String ? = null,
    var geoidModel: String ? = null,
    var horizontalAccuracy: Double? = null,
    var verticalAccuracy: Double? = null,
    var hdop: Double? = null,
    var pdop: Double? = null,
    var vdop: Double? = null,
    var satellites: Int? = null,
    var dateTime: @Serializable(with = InstantIso8601Serializer::class) Instant?= null,
    var bearing: Double? = null,
    var speed: Double? = null,
    var correctionSrs: String? = null,
    var datumTransformation: String? = null,
    var datumTransformationForward: Boolean? = null,
    var antennaHeight: Double? = null,
    var correctionAge: Long? = null,
    var referenceSystem: String? = null,
    var tectonicPlate: String? = null,
    var rtkStatus: String? = null,
    var epoch: Double? = null,
    var groundX: Double? = null,
    var groundY: Double? = null,
    var groundHae: Double? = null,
    var groundHamsl: Double? = null,
    var groundHorizontalAccuracy: Double? = null,
    var groundVerticalAccuracy: Double? = null,
    var tiltCompensatedPosition: Boolean = false,
    var rawTilt: Double? = null,
    var tilt: Double? = null,
    var tiltX: Double? = null,
    var tiltY: Double? = null,
    var tiltIMU: Double? = null,
    var tiltPitch: Double? = null,
    var tiltRoll: Double? = null,
    var tiltYaw: Double? = null,
    var tiltPitchPrecision: Double? = null,
    var tiltRollPrecision: Double? = null,
    var tiltYawPrecision: Double? = null,
    var tiltTolerance: Double? = null,
    var tiltToleranceUnit: String? = null,
    var tiltOutOfToleranceConfirmed: Boolean? = null,
    var spatialReference: Int? = null,
    var horizontalAccuracyTolerance: Double? = null,
    var verticalAccuracyTolerance: Double? = null,
    var accuracyToleranceUnit: String? = null,
    var horizontalAccuracyOutOfToleranceConfirmed: Boolean? = null,
    var verticalAccuracyOutOfToleranceConfirmed: Boolean? = null,
    var unityVersion: String? = null,
    var battery: Int? = null,
)
