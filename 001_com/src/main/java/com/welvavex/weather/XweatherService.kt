/*
 * Fetches current weather and location search results from the Xweather HTTP API and maps them
 * into the app's local weather models. One JSON client backs a lazily built Ktorfit API. A weather
 * lookup sends the conditions and summary requests at the same time, then merges the summary's
 * high/low temperatures into the first mapped condition. Location search sends postal codes to a
 * direct place lookup and any other text to a name search.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.LocalWeatherData
import com.welvavex.data.repository.weather.LocalWeatherLocation
import unnamed.platformHttpClient
import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json

class XweatherService : WeatherServiceInterface {

    val client_id: String = "YOUR_CLIENT_ID"
    val secret_id: String = "YOUR_CLIENT_SECRET"

    private val client =
        platformHttpClient {
            install(ContentNegotiation) {
                json(
                    Json {
                        // Lets responses carrying fields the models lack still decode.
                        ignoreUnknownKeys = true
                        isLenient = true
                    },
                )
            }
        }

    /**
     * The base URL comes from the system property when first used, so later changes to it have no
     * effect.
     */
    internal val xweather: XweatherApi by lazy {
        Ktorfit.Builder()
            .baseUrl(System.getProperty("welvavex.weather.url") ?: "https://data.api.xweather.com/")
            .httpClient(client)
            .build()
            .createXweatherApi()
    }

    /**
     * coroutineScope waits for both requests, so a failure in either fails this call.
     */
    override suspend fun getWeatherData(location: String): LocalWeatherData = coroutineScope {
        val conditions = async { xweather.getConditions(client_id, secret_id, location) }
        val conditionsSummary = async { xweather.getConditionsSummary(client_id, secret_id, location) }

        val conditionsResolved = conditions.await()
        // If no condition maps, the default LocalWeatherData() is returned and the summary is
        // ignored.
        conditionsResolved.toLocalWeatherData().firstOrNull()?.copy(
            temperatureHighLowF = conditionsSummary.await().temperatureHighLowF,
            temperatureHighLowC = conditionsSummary.await().temperatureHighLowC,
        ) ?: LocalWeatherData()
    }

    override suspend fun getWeatherLocationSearch(searchQuery: String): List<LocalWeatherLocation> {
        // US and Canadian postal codes are looked up directly; anything else is searched by name
        return if (!postalCodeUSRegex.matches(searchQuery) && !postalCodeCARegex.matches(searchQuery)) {
            val places = xweather.getPlaces(client_id, secret_id, "name:$searchQuery")
            places.toLocalWeatherLocations()
        } else {
            val place = xweather.getPlace(client_id, secret_id, searchQuery)
            place.toLocalWeatherLocations()
        }
    }

    companion object {
        val postalCodeUSRegex = Regex("^[0-9]{5}$")
        /**
         * Matches "K1A 0B1" and "K1A0B1" because the space is optional, while the US pattern takes
         * exactly five digits such as "12345".
         */
        val postalCodeCARegex = Regex("^[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d$")
    }
}
