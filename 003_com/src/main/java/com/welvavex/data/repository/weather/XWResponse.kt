/*
 * Holds a deserialized weather response and maps it into the LocalWeatherData and
 * LocalWeatherLocation models. The first period supplies the current conditions. A "City, STATE,
 * COUNTRY" label is built once at construction and shared by both mapping methods.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class XWResponse(
    val loc: XWLocation,
    val place: XWPlace,
    val periods: List<XWPeriod> = emptyList()
) {
    /**
     * Null when periods is empty, which is also the default when the field is absent.
     */
    val condition: XWPeriod? = periods.firstOrNull()

    // Place name with the first letter of each word title-cased
    private val placeNameParts: String = place.name.split(" ").map { it.replaceFirstChar {
            char -> char.titlecase()
        } }.joinToString(" ")

    /**
     * A null state is dropped by the filter, so "new york", "ny", "us" gives "New York, NY, US",
     * and with no state it gives "New York, US".
     */
    private val locationCityState: String = listOf(placeNameParts, place.state?.uppercase(),
            place.country.uppercase()).filter { !it.isNullOrEmpty() }.joinToString(", ")

    /**
     * Without a period, both temperatures fall back to 0.0 and every other weather field is null.
     */
    fun toLocalWeatherData() : LocalWeatherData {
        return LocalWeatherData(
            locationCityState = locationCityState,
            temperatureF = condition?.tempF ?: 0.0,
            temperatureC = condition?.tempC ?: 0.0,
            condition = condition?.weather,
            precipitationInches = condition?.precipIN,
            precipitationMM = condition?.precipMM,
            precipitationPercent = condition?.pop,
            humidity = condition?.humidity,
            windSpeedMPH = condition?.windSpeedMPH,
            windSpeedKPH = condition?.windSpeedKPH,
            windDirection = condition?.windDir
        )
    }

    /**
     * The country fills region, and loc.long becomes lon.
     */
    fun toLocalWeatherLocation() : LocalWeatherLocation {
        return LocalWeatherLocation(
            name = place.name,
            region = place.country,
            lat = loc.lat,
            lon = loc.long,
            cityState = locationCityState
        )
    }
}
