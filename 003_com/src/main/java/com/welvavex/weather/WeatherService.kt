/*
 * Fetches current weather and location search results from a remote weather API and converts each
 * response into the app's local data types. A JSON-aware HTTP client is built with the service,
 * the Ktorfit API wrapper is built over it on first use, and both methods send the same key with
 * every request.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.LocalWeatherData
import com.welvavex.data.repository.weather.LocalWeatherLocation
import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import unnamed.platformHttpClient

class WeatherService : WeatherServiceInterface {
    private val key = "YOUR_WEATHERAPI_KEY"

    private val client = platformHttpClient {
        install(ContentNegotiation) {
            json(
                Json {
                    // Unknown response fields are skipped instead of failing decoding, and lenient
                    // parsing tolerates looser JSON syntax.
                    ignoreUnknownKeys = true
                    isLenient = true
                },
            )
        }
    }

    /**
     * Built lazily, so Ktorfit setup happens on the first request only and later calls share it.
     */
    private val weatherApi: WeatherApi by lazy {
        Ktorfit.Builder()
            .baseUrl("https://api.weatherapi.com/v1/")
            .httpClient(client)
            .build()
            .createWeatherApi()
    }

    override suspend fun getWeatherData(location: String): LocalWeatherData {
        val weatherData = weatherApi.getWeatherData(
            key = key,
            query = location,
        )
        return weatherData.toLocalWeatherData()
    }

    override suspend fun getWeatherLocationSearch(searchQuery: String): List<LocalWeatherLocation> =
        weatherApi.getWeatherLocationSearch(
            key = key,
            searchQuery = searchQuery,
        ).map { it.toLocalWeatherLocation() }
}
