package com.welvavex.unity.api.mapApi

import com.welvavex.unity.api.UnityApiUtil
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.model.arcgis.FeatureLayerDefinition
import com.welvavex.unity.api.model.arcgis.TiledMapDefinition
import com.welvavex.unity.api.util.TokenRepository
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.ktorfit

class MapApiService(unityService: UnityServiceInterface) : MapApiServiceInterface {
    private val ktorfit: Ktorfit = ktorfit {
        httpClient(UnityApiUtil().unauthorisedKtorClient)
    }

    private val ktorfitUnityAuthorized: Ktorfit = ktorfit {
        httpClient(UnityApiUtil(TokenRepository().initRepository(unityService)).unityAuthorisedGisKtorClient)
    }

    /**
     * Being a getter, createMapApi runs again on every access instead of once.
     */
    private val api get() = ktorfit.createMapApi()

    private val unityAuthorizedApi get() = ktorfitUnityAuthorized.createMapApi()

    override suspend fun fetchOnlineBasemapDefinition(restUrl: String): Result<TiledMapDefinition> =
        runCatching {
            api.fetchOnlineBasemapDefinition(restUrl)
        }.onFailure { throw it }

    override suspend fun fetchAuthTokenUrl(infoUrl: String): Result<String?> = runCatching {
        // Null when the body, authInfo or tokenServicesUrl is missing, without failing.
        api.fetchAuthTokenUrl(infoUrl)?.authInfo?.tokenServicesUrl
    }.onFailure { throw it }

    override suspend fun fetchAuthToken(
        tokenUrl: String,
        username: String,
        password: String
    ): Result<String?> = runCatching {
        api.fetchAuthToken(
            tokenUrl = tokenUrl,
            username = username,
            password = password
        )?.token
    }.onFailure { throw it }

    override suspend fun fetchLayerDefinition(
        layerUrl: String,
        token: String?
    ): Result<FeatureLayerDefinition> = runCatching {
        // A layerUrl starting with UnityApiConfiguration.baseURL uses the authorized client and
        // ignores token; any other URL sends token as a query parameter.
        if (isUnityService(layerUrl)) {
            unityAuthorizedApi.fetchLayerDefinition(layerUrl)
        } else {
            api.fetchLayerDefinition(layerUrl = layerUrl, token = token)
        }
    }.onFailure { throw it }
}
