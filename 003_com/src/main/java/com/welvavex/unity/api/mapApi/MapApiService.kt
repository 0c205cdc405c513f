/*
 * Fetches basemap, token and layer definitions over HTTP, wrapping each call in runCatching but
 * rethrowing any failure, so callers get exceptions rather than failed Results. Two Ktorfit
 * instances are kept: a plain client and one built from a token repository initialised with the
 * injected unity service. Each getter calls createMapApi on every access.
 */
package com.welvavex.unity.api.mapApi

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.unity.api.UnityApiUtil
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.util.TokenRepository
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.ktorfit

@StabilityInferred(parameters = 0)
internal class MapApiService(unityService: UnityServiceInterface) : MapApiServiceInterface {

    private val ktorfit: Ktorfit = ktorfit {
        httpClient(UnityApiUtil().getUnauthorisedKtorClient())
    }

    private val ktorfitUnityAuthorized: Ktorfit =
        ktorfit { httpClient(UnityApiUtil(accessTokenRepository = TokenRepository().initRepository(unityService)).getUnityAuthorisedGisKtorClient()) }

    private val api: MapApi get() = ktorfit.createMapApi()
    private val unityAuthorizedApi: MapApi get() = ktorfitUnityAuthorized.createMapApi()

    override suspend fun fetchOnlineBasemapDefinition(restUrl: String) = runCatching {
        api.fetchOnlineBasemapDefinition(restUrl)
    }.onFailure { throw it }

    override suspend fun fetchAuthTokenUrl(infoUrl: String): Result<String?> = runCatching {
        // Yields null when the response, authInfo or tokenServicesUrl is missing.
        api.fetchAuthTokenUrl(infoUrl)?.authInfo?.tokenServicesUrl
    }.onFailure { throw it }

    override suspend fun fetchAuthToken(
        tokenUrl: String,
        username: String,
        password: String
    ): Result<String?> =
        runCatching {
            api.fetchAuthToken(tokenServicesUrl = tokenUrl, username = username, password = password)?.token
        }.onFailure { throw it }

    override suspend fun fetchLayerDefinition(
        layerUrl: String,
        token: String?
    ) = runCatching {
        // URLs passing isUnityService go through the authorised client and drop the caller's
        // token; all others use the plain client with that token.
        if (layerUrl.isUnityService()) {
            unityAuthorizedApi.fetchLayerDefinition(token = null, layerUrl = layerUrl)
        } else {
            api.fetchLayerDefinition(token = token, layerUrl = layerUrl)
        }
    }.onFailure { throw it }
}
