/*
 * Fetches tokens through a service handed in by initRepository, which must run first because
 * reading the lateinit service before then throws.
 */
package com.welvavex.unity.api.util

import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.model.UnityToken

class TokenRepository  {

    private var unityToken: UnityToken? = null
    private lateinit var unityService : UnityServiceInterface

    fun initRepository(unityService: UnityServiceInterface): TokenRepository {
        this.unityService = unityService
        return this
    }

    suspend fun getUnityToken() = unityService.getToken().token

    suspend fun getUnityTokenWithOAuthToken(): String {
        val tenant = UnityApiConfiguration.loginPayload.tenant
        val idpId = UnityApiConfiguration.selectedIdpId.toString()

        // The latest result is kept in unityToken, and an empty string is returned when either it
        // or its token is null.
        unityToken = unityService.getTokenWithOAuthToken(tenant, idpId)
        return unityToken?.token ?: ""
    }
}
