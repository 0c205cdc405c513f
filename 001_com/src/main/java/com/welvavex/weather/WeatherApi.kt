package com.welvavex.weather

import com.welvavex.data.repository.weather.WeatherLocation
import com.welvavex.data.repository.weather.WeatherObject
import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Query

/**
 * Ktorfit interface whose paths resolve against the base URL passed to the Ktorfit builder. Both
 * calls send the token as query parameter "key" and the location or search text as "q"; only the
 * path and return type differ.
 */
interface WeatherApi {
    /**
     * Retrieves the weather data for a given location.
     *
     * This function is used to fetch the latest weather data for a specific
     * geographic location.
     *
     * @param apiKey The API token for web service authentication.
     * @param location The geographic location for which weather data is needed.
     * @return [WeatherObject] representing the weather data for the specified location.
     */
    @GET("forecast.json")
    suspend fun getWeatherData(
        @Query("key") apiKey: String,
        @Query("q") location: String,
    ): WeatherObject

    /**
     * Retrieves the location results for a given input search value.
     *
     * This function is used to fetch the location name results for a given input place search value.
     *
     * @param apiKey The API token for web service authentication.
     * @param location The search value for fetching location information.
     * @return a list of [WeatherLocation] results for the given search value.
     */
    @GET("search.json")
    suspend fun getWeatherLocationSearch(
        @Query("key") apiKey: String,
        @Query("q") location: String,
    ): List<WeatherLocation>
}
