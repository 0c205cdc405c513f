/*
 * Declares suspending calls that fetch weather for a location and search place names; both results
 * are nullable.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.LocalWeatherData
import com.welvavex.data.repository.weather.LocalWeatherLocation

interface WeatherServiceInterface {
    suspend fun getWeatherData(location: String): LocalWeatherData?

    suspend fun getWeatherLocationSearch(searchQuery: String): List<LocalWeatherLocation>?
}
