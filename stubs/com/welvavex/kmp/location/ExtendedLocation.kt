// Stands in for the maker's location types (com.welvavex.kmp.location): one position reading with
// its coordinates, accuracy, altitude, heading, speed and time.
package com.welvavex.kmp.location

data class LatLng(val latitude: Double, val longitude: Double)

data class Location(val coordinates: LatLng, val coordinatesAccuracyMeters: Double)

data class Azimuth(val azimuthDegrees: Double, val azimuthAccuracyDegrees: Double)

data class Speed(val speedMps: Double, val speedAccuracyMps: Double)

data class Altitude(val altitudeMeters: Double, val altitudeAccuracyMeters: Double)

data class ExtendedLocation(
    val location: Location,
    val azimuth: Azimuth,
    val speed: Speed,
    val altitude: Altitude,
    /** Milliseconds since the Unix epoch. */
    val timestampMs: Long,
)
