/*
 * Declares Ktorfit GET endpoints whose entire relative path comes from the caller. Each asks an
 * ArcGIS REST server for JSON through the f query parameter, and the response is deserialized into
 * the returned model.
 */
package com.welvavex.unity.api.mapApi

import com.welvavex.presenter.map.ArcgisRestInfoModel
import com.welvavex.presenter.map.MapToken
import com.welvavex.unity.api.model.arcgis.FeatureLayerDefinition
import com.welvavex.unity.api.model.arcgis.TiledMapDefinition
import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Path
import de.jensklingenberg.ktorfit.http.Query

/**
 * Defaults fill f with json and supply the fixed gettoken parameters, so callers pass only URLs
 * and credentials; username and password travel as query parameters of a GET.
 */
interface MapApi {
    @GET("{restUrl}")
    suspend fun fetchOnlineBasemapDefinition(
        @Path("restUrl") restUrl: String,
        @Query("f") f: String = "json"
    ): TiledMapDefinition

    @GET("{infoUrl}")
    suspend fun fetchAuthTokenUrl(
        @Path("infoUrl") infoUrl: String,
        @Query("f") f: String = "json"
    ): ArcgisRestInfoModel?

    @GET("{tokenUrl}")
    suspend fun fetchAuthToken(
        @Path("tokenUrl") tokenUrl: String,
        @Query("request") request: String = "gettoken",
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("clientid") clientid: String = "ref.ArcGIS_AndroidSDK"
    ): MapToken?

    @GET("{layerUrl}")
    suspend fun fetchLayerDefinition(
        @Path("layerUrl") layerUrl: String,
        @Query("token") token: String? = null,
        @Query("f") f: String = "json"
    ): FeatureLayerDefinition
}
