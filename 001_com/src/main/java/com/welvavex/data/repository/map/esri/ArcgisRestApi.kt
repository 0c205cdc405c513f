/*
 * A GET that fetches a layer definition from a caller-supplied layer URL, passing the token and
 * format as query parameters.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Query
import de.jensklingenberg.ktorfit.http.Url

interface ArcgisRestApi {
    @GET
    suspend fun getLayerData(
        @Url layerUrl: String,
        @Query("token") token: String,
        @Query("f") f: String = "json",
    ): LayerDefinition
}
