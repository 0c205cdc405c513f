package com.welvavex.data.repository.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One hour of a forecast day, read from the snake_case keys of the response.
 */
@Serializable
data class Hour(
    @SerialName("time_epoch")
    val timeEpoch: Long? = null,
    @SerialName("temp_f")
    val tempF: Double? = null,
    @SerialName("temp_c")
    val tempC: Double? = null,
    val condition: Condition? = null,
    @SerialName("precip_in")
    val precipIn: Double? = null,
    @SerialName("precip_mm")
    val precipMm: Double? = null,
    @SerialName("chance_of_rain")
    val chanceOfRain: Double? = null,
    val humidity: Double? = null,
    @SerialName("wind_mph")
    val windMph: Double? = null,
    @SerialName("wind_kph")
    val windKph: Double? = null,
    @SerialName("wind_dir")
    val windDir: String? = null,
)
