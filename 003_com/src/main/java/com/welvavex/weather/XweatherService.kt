/*
 * Fetches weather and place lookups from the Xweather data API, sending a client id and secret
 * with every request and mapping responses to the app's local types. Weather runs the
 * current-conditions and conditions-summary requests concurrently, then copies the summary's
 * high/low temperatures into the first conditions record. Place search uses a direct lookup for
 * postal-code input and a name search otherwise.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.LocalWeatherData
import com.welvavex.data.repository.weather.LocalWeatherLocation
import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import unnamed.platformHttpClient

class XweatherService : WeatherServiceInterface {
    companion object {
        /**
         * The US pattern needs exactly five digits, e.g. "90210". The Canadian pattern needs
         * letter-digit-letter, an optional space, then digit-letter-digit in either case, e.g.
         * "K1A 0B1" or "k1a0b1".
         */
        val postalCodeUSRegex = Regex("^[0-9]{5}\$")
        val postalCodeCARegex = Regex("^[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d\$")
    }

    internal val client_id = "YOUR_XWEATHER_CLIENT_ID"
    internal val secret_id = "YOUR_XWEATHER_CLIENT_SECRET"

    private val client = platformHttpClient {
        install(ContentNegotiation) {
            json(
                Json {
                    ignoreUnknownKeys = true
                    isLenient = true
                },
            )
        }
    }

    internal val xweather: XweatherApi by lazy {
        Ktorfit.Builder()
            .baseUrl("https://data.api.xweather.com/")
            .httpClient(client)
            .build()
            .createXweatherApi()
    }

    /**
     * Both requests are children of coroutineScope. If one fails, the other is cancelled and the
     * exception propagates to the caller.
     */
    override suspend fun getWeatherData(location: String): LocalWeatherData = coroutineScope {
        val conditionsDeferred = async { xweather.getConditions(clientId = client_id, clientSecret = secret_id, query = location) }
        val forecastDeferred = async { xweather.getConditionsSummary(clientId = client_id, clientSecret = secret_id, query = location) }

        // An empty conditions result returns a default LocalWeatherData, and the summary is not
        // used.
        val conditionsData = conditionsDeferred.await().toLocalWeatherData().firstOrNull() ?: return@coroutineScope LocalWeatherData()
        val conditionsSummaryData = forecastDeferred.await()

        conditionsData.copy(
            temperatureHighLowF = conditionsSummaryData.temperatureHighLowF,
            temperatureHighLowC = conditionsSummaryData.temperatureHighLowC
        )
    }

    // US and Canadian postal codes are looked up directly; other queries search places by name.
    override suspend fun getWeatherLocationSearch(searchQuery: String): List<LocalWeatherLocation> =
        if (searchQuery.matches(postalCodeUSRegex) || searchQuery.matches(postalCodeCARegex)) {
            xweather.getPlace(clientId = client_id, clientSecret = secret_id, query = searchQuery).toLocalWeatherLocations()
        } else {
            // The prefix turns free text into a name query, e.g. "Paris" is sent as "name:Paris".
            xweather.getPlaces(clientId = client_id, clientSecret = secret_id, query = "name:$searchQuery").toLocalWeatherLocations()
        }
}
