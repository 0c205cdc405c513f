package com.welvavex.weather

import com.welvavex.data.repository.weather.XWConditionsSummary
import com.welvavex.data.repository.weather.XWResponseMulti
import com.welvavex.data.repository.weather.XWResponseSingle
import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Path
import de.jensklingenberg.ktorfit.http.Query

/**
 * Every call authenticates with client_id and client_secret as query parameters. The {action} path
 * segment takes the place or location argument, so getPlace with "x" requests places/x. getPlaces
 * always sends limit, 10 when the caller omits it.
 */
interface XweatherApi {
    /**
     * Search API endpoint by `client_id` and `client_secret` and `query string`
     * @return [XWResponseMulti]
     */
    @GET("places/search")
    suspend fun getPlaces(
        @Query("client_id") clientID: String,
        @Query("client_secret") client_secret: String,
        @Query("query") query: String,
        @Query("limit") limit: Int = 10
    ): XWResponseMulti
    /**
     * Place API endpoint by `client_id` `client_secret` and `place name`
     * @return [XWResponseSingle]
     */
    @GET("places/{action}")
    suspend fun getPlace(
        @Query("client_id") clientID: String,
        @Query("client_secret") client_secret: String,
        @Path("action") input: String
    ): XWResponseSingle
    /**
     * Summary API endpoint by `client_id` and `client_secret` and `place name`
     * @return [XWConditionsSummary]
     */
    @GET("conditions/summary/{action}")
    suspend fun getConditionsSummary(
        @Query("client_id") clientID: String,
        @Query("client_secret") client_secret: String,
        @Path("action") location: String
    ): XWConditionsSummary
    /**
     * Conditions API endpoint by `client_id` and `client_secret` and `place name`
     * @return [XWResponseMulti]
     */
    @GET("conditions/{action}")
    suspend fun getConditions(
        @Query("client_id") clientID: String,
        @Query("client_secret") client_secret: String,
        @Path("action") location: String
    ): XWResponseMulti
}
