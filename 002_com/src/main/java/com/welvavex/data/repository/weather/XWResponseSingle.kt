package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

/**
 * Here response has no default, so decoding fails when the payload lacks it.
 */
@Serializable
data class XWResponseSingle(
    val success: Boolean,
    val error: XWError? = null,
    val response: XWResponse
) {
    fun toLocalWeatherData(): LocalWeatherData {
        return response.toLocalWeatherData()
    }

    fun toLocalWeatherLocations(): List<LocalWeatherLocation> {
        return listOf(response.toLocalWeatherLocation())
    }
}
