/*
 * Builds a ktorfit client on the unauthorised Ktor client and the given base URL, then posts the
 * current credentials to get a token.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.UnityApiUtil

import de.jensklingenberg.ktorfit.ktorfit

import kotlin.reflect.KProperty0

class UnityTokenService(
    val baseUrl: String,
    val credentials: KProperty0<LoginPayload>
) {
    private val ktorfit = ktorfit {
        baseUrl(this@UnityTokenService.baseUrl)
        httpClient(UnityApiUtil().unauthorisedKtorClient)
    }

    // A new API instance is created on each access
    private val api get() = ktorfit.createTokenApi()

    /**
     * The property is read on every call, so changed credentials apply from the next request on.
     */
    suspend fun getToken() = api.getUnityToken(LoginPayload(
        username = credentials.get().username,
        password = credentials.get().password,
        tenant = credentials.get().tenant
    ))
}
