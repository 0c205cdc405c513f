/*
 * Declares two Ktorfit GET endpoints for a portal web map item: one fetches the map's data with a
 * token, and the other fetches the item's properties without a token. Both ask for JSON through
 * f=json.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Path
import de.jensklingenberg.ktorfit.http.Query

/**
 * Portal content API for web map items, relative to [ApiConfiguration.baseUrl].
 */
interface WebmapApi {
    @GET("{webmapId}/data?f=json")
    suspend fun getWebmapData(
        @Path("webmapId") webmapId: String,
        @Query("token") token: String,
    ): Webmap

    @GET("{webmapId}?f=json")
    suspend fun getItemProperties(@Path("webmapId") webmapId: String): ItemProperties
}

/**
 * Gives access to the web map API only.
 */
interface WebmapApiInterface {
    val webmap: WebmapApi
}
