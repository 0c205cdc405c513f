/*
 * Holds one place from the weather service, with empty strings or 0.0 for missing keys, and
 * converts it to the stored local form.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

/**
 * A location of the weather response, or one result of a location search.
 */
@Serializable
data class WeatherLocation(
    val name: String = "",
    val region: String = "",
    val country: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
) {
    /**
     * The name and region, dropping an empty region, e.g. "Denver, Colorado".
     */
    val cityState: String
        get() = listOf(name, region).filter { it.isNotEmpty() }.joinToString(", ")

    /**
     * Country is not carried over, and cityState is passed already computed from name and region.
     */
    fun toLocalWeatherLocation(): LocalWeatherLocation =
        LocalWeatherLocation(name = name, region = region, lat = lat, lon = lon, cityState = cityState)
}
