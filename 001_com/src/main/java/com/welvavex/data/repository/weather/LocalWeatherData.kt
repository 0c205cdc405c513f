/*
 * Plain value holder for current local weather, with readings given in both imperial and metric
 * units.
 */
package com.welvavex.data.repository.weather

/**
 * Only the two temperatures are non-null, defaulting to 0.0; every other field defaults to null.
 */
data class LocalWeatherData(
    val locationCityState: String? = null,
    val temperatureF: Double = 0.0,
    val temperatureC: Double = 0.0,
    val temperatureHighLowF: String? = null,
    val temperatureHighLowC: String? = null,
    val condition: String? = null,
    val precipitationInches: Double? = null,
    val precipitationMM: Double? = null,
    val precipitationPercent: Double? = null,
    val humidity: Double? = null,
    val windSpeedMPH: Double? = null,
    val windSpeedKPH: Double? = null,
    val windDirection: String? = null
)
