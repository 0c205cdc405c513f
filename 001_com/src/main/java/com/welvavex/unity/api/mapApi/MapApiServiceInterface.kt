/*
 * Sets the suspend contract that MapApiService implements: basemap and layer definitions come back
 * as models, while the token service URL and the token come back as nullable strings.
 */
package com.welvavex.unity.api.mapApi

import com.welvavex.unity.api.model.arcgis.FeatureLayerDefinition
import com.welvavex.unity.api.model.arcgis.TiledMapDefinition

interface MapApiServiceInterface {
    suspend fun fetchOnlineBasemapDefinition(restUrl: String): Result<TiledMapDefinition>
    suspend fun fetchAuthTokenUrl(infoUrl: String): Result<String?>
    suspend fun fetchAuthToken(tokenUrl: String, username: String, password: String): Result<String?>
    suspend fun fetchLayerDefinition(layerUrl: String, token: String?): Result<FeatureLayerDefinition>
}
