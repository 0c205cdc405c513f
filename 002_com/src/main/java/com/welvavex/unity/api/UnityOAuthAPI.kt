/*
 * Declares the Ktorfit call that turns an OAuth callback state into a UnityToken.
 */
package com.welvavex.unity.api

import com.welvavex.unity.api.model.UnityToken

import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Headers
import de.jensklingenberg.ktorfit.http.Query

interface UnityOAuthAPI {

    /**
     * This path starts with a slash, unlike those in UnityApi. When the caller omits platform, it
     * defaults to "3".
     */
    @GET("/unity/login/oauth-callback")
    @Headers("Accept: text/plain", "Content-Type: application/json")
    suspend fun getUnityTokenWithOAuthToken(
        @Query("state") state: String,
        @Query("platform") platform: String = "3",
    ): UnityToken
}
