/*
 * Decodes a weather answer with several places and maps each entry, in order, to local weather
 * data or locations.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

/**
 * A payload without a response decodes as an empty list, so both mappings return empty lists.
 */
@Serializable
data class XWResponseMulti(
    val success: Boolean,
    val error: XWError? = null,
    val response: List<XWResponse> = emptyList()
) {
    fun toLocalWeatherData(): List<LocalWeatherData> {
        return response.map { it.toLocalWeatherData() }
    }

    fun toLocalWeatherLocations(): List<LocalWeatherLocation> {
        return response.map { it.toLocalWeatherLocation() }
    }
}
