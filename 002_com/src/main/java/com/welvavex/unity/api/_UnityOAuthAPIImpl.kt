/*
 * Implements UnityOAuthAPI with one call that sends a GET to the Ktorfit base URL plus
 * /unity/login/oauth-callback, with state and platform as query parameters. KtorfitConverterHelper
 * runs the request and converts the reply into a UnityToken.
 */
package com.welvavex.unity.api

import com.welvavex.unity.api.model.UnityToken

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

class _UnityOAuthAPIImpl(
	private val _ktorfit: Ktorfit
) : UnityOAuthAPI {

	/**
	 * Bound to the same Ktorfit instance, so the request uses its client and converters.
	 */
	private val _helper = KtorfitConverterHelper(_ktorfit)

	override suspend fun getUnityTokenWithOAuthToken(state: String, platform: String): UnityToken {
		val _clientRequest: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.Get
			url {
				takeFrom("${_ktorfit.baseUrl}/unity/login/oauth-callback")
				if (state != null) parameter("state", state)
				if (platform != null) parameter("platform", platform)
			}
			headers {
				append("Accept","text/plain")
				append("Content-Type","application/json")
			}
		}

		// The !! turns a null converted result into a NullPointerException instead of returning
		// null.
		return _helper.suspendRequest<UnityToken>(TypeData.createTypeData(typeInfo = typeInfo<UnityToken>()), _clientRequest)!!
	}
}
