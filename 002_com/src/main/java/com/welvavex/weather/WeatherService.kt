/*
 * Fetches current weather and location search results from a remote weather HTTP API and converts
 * each response into local data types. Both public methods go through one Ktorfit API object,
 * built lazily on top of a shared JSON-decoding client, and send the same stored key with every
 * request.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.LocalWeatherData
import com.welvavex.data.repository.weather.LocalWeatherLocation

import de.jensklingenberg.ktorfit.Ktorfit

import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

import unnamed.platformHttpClient

class WeatherService: WeatherServiceInterface{
    private  val key = "YOUR_WEATHERAPI_KEY"
    private val client = platformHttpClient {
        install(ContentNegotiation) {
            json(json =  Json {
                // Unknown fields in responses are skipped instead of failing decoding.
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
    }

    override suspend fun getWeatherData(location: String): LocalWeatherData {
        return weatherApi.getWeatherData(
            key, location
        ).toLocalWeatherData()

    }

    private val weatherApi by lazy {
        Ktorfit.Builder()
            .baseUrl("https://api.weatherapi.com/v1/")
            .httpClient(client)
            .build()
            .createWeatherApi()
    }

    override suspend fun getWeatherLocationSearch(searchQuery: String): List<LocalWeatherLocation>{
        // Each search result is converted on its own, so an empty result list returns an empty
        // list.
        return weatherApi.getWeatherLocationSearch(key, searchQuery).map { it.toLocalWeatherLocation() }
    }
}
