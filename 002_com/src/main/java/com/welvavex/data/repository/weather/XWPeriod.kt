/*
 * Holds one weather period's readings, with most values given in both metric and imperial units;
 * only the timestamp and ISO date string are required.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats each defaulted property as optional, so a missing reading
 * decodes as null instead of failing.
 */
@Serializable
data class XWPeriod(
    val timestamp: Long,
    val dateTimeISO: String,
    val tempC: Double? = null,
    val tempF: Double? = null,
    val humidity: Double? = null,
    val pressureMB: Double? = null,
    val pressureIN: Double? = null,
    val windDir: String? = null,
    val windDirDEG: Double? = null,
    val windSpeedKPH: Double? = null,
    val windSpeedMPH: Double? = null,
    val windGustKPH: Double? = null,
    val windGustMPH: Double? = null,
    val precipMM: Double? = null,
    val precipIN: Double? = null,
    val pop: Double? = null,
    val weather: String? = null
)
