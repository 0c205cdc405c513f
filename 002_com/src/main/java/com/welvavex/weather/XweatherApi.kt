/*
 * Declares Ktorfit GET endpoints for a conditions and places service, with client id and secret
 * sent as query parameters on every call. Each response is decoded into a single or multi response
 * type, or into a summary type. Location lookups place their string in the URL path, while search
 * sends its text and a result limit as query parameters.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.XWConditionsSummary
import com.welvavex.data.repository.weather.XWResponseMulti
import com.welvavex.data.repository.weather.XWResponseSingle

import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Path
import de.jensklingenberg.ktorfit.http.Query

interface XweatherApi {

    /**
     * The location string fills the {action} path segment.
     */
    @GET("conditions/{action}")
    suspend fun getConditions(
        @Query("client_id") clientID: String,
        @Query("client_secret") client_secret: String,
        @Path("action") location: String
    ): XWResponseMulti


    /**
     * Use this api to fetch a single location
     */
    @GET("places/{action}")
    suspend fun getPlace(
        @Query("client_id") clientID: String,
        @Query("client_secret") client_secret: String,
        @Path("action") input: String
    ): XWResponseSingle

    /**
     * When callers omit the limit, it is sent as 10.
     */
    @GET("places/search")
    suspend fun getPlaces(
        @Query("client_id") clientID: String,
        @Query("client_secret") client_secret: String,
        @Query("query") query: String,
        @Query("limit") limit: Int = 10
    ): XWResponseMulti

    /**
     * Get weather summary
     */
    @GET("conditions/summary/{action}")
    suspend fun getConditionsSummary(
        @Query("client_id") clientID: String,
        @Query("client_secret") client_secret: String,
        @Path("action") location: String
    ): XWConditionsSummary
}
