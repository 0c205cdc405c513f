package com.welvavex.data.repository.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The forecast part of the weather response: one entry per forecast day, today first.
 */
@Serializable
data class Forecast(
    @SerialName("forecastday")
    val forecastDay: List<ForecastDay>? = null,
)
