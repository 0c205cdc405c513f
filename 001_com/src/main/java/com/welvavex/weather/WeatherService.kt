/*
 * Fetches forecasts and place searches from the weatherapi.com v1 service and converts the results
 * into local models. A Ktorfit-generated WeatherApi sends the stored key with each query. That API
 * object is built lazily on the first call and reuses the HTTP client configured when the service
 * is constructed.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.LocalWeatherData
import com.welvavex.data.repository.weather.LocalWeatherLocation
import unnamed.platformHttpClient
import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class WeatherService(): WeatherServiceInterface {
    private val key = "YOUR_WEATHERAPI_KEY"
    private val client: HttpClient = platformHttpClient {
        install(ContentNegotiation) {
            json(
                Json {
                    // Unknown response fields are skipped, so extra fields in a reply do not stop
                    // it decoding into the models.
                    ignoreUnknownKeys = true
                    isLenient = true
                }
            )
        }
    }
    private val weatherApi: WeatherApi by lazy {
        val ktorfit = Ktorfit.Builder()
            .baseUrl("https://api.weatherapi.com/v1/")
            .httpClient(client)
            .build()

        ktorfit.createWeatherApi()
    }

    override suspend fun getWeatherData(location: String): LocalWeatherData? {
        return weatherApi.getWeatherData(key, location).toLocalWeatherData()
    }

    override suspend fun getWeatherLocationSearch(searchQuery: String): List<LocalWeatherLocation> {
        // Each search result is converted on its own, and an empty result list gives an empty
        // list.
        return weatherApi.getWeatherLocationSearch(key, searchQuery).map { it.toLocalWeatherLocation() }
    }
}
