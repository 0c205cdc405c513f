/*
 * Implements UnityOAuthAPI by building a Ktor GET request to the OAuth callback path under the
 * base URL, with state and platform as query parameters. The request builder and the UnityToken
 * type info go to the converter helper, which sends the request on the shared client and converts
 * the response.
 */
package com.welvavex.unity.api

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.unity.api.model.UnityToken
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

@StabilityInferred(parameters = 0)
public class _UnityOAuthAPIImpl(
	private val _baseUrl: String,
	private val _httpClient: HttpClient,
	private val _helper: KtorfitConverterHelper,
) : UnityOAuthAPI {
	override suspend fun getUnityTokenWithOAuthToken(state: String, platform: String): UnityToken {
		val _extPath = "/unity/login/oauth-callback"
		// This lambda only describes the request; the helper applies it when sending.
		val _ext: HttpRequestBuilder.() -> Unit = {
			this.method = HttpMethod.parse("GET")
			this.url {
				this.takeFrom(_baseUrl + _extPath)
				
				if (state != null) {
					parameter("state", state.toString())
				}
				
				if (platform != null) {
					parameter("platform", platform.toString())
				}
				
			}
			headers {
				append("Accept", "text/plain")
				append("Content-Type", "application/json")
			} 
		}
		val _info = typeInfo<UnityToken>()
		
		// The !! throws NullPointerException if the helper yields null instead of a token.
		return _helper.suspendRequest<UnityToken>(_httpClient, _ext, _info)!!
	}
	
}
