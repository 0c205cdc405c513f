/*
 * Implements TokenApi by describing each call as a request-configuration lambda. The lambda is
 * handed to the Ktorfit converter helper, which sends the request through the shared HttpClient
 * and converts the response into the requested model type. Nothing is sent until suspendRequest
 * runs the lambda.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.ArcGisToken
import com.welvavex.unity.api.model.UnityToken
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

/**
 * The TokenApiImpl implementation.
 */
class _TokenApiImpl(
    private val _baseUrl: String,
    private val _httpClient: HttpClient,
    private val _helper: KtorfitConverterHelper
) : TokenApi {
  override suspend fun getUnityToken(rawBody: LoginPayload): UnityToken {
    val _ext: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("POST")
      url {
        takeFrom(_baseUrl + "unity/tokens?f=json")
      }
      setBody(rawBody)
      headers {
        append("Accept", "text/plain")
        append("Content-Type", "application/json")
      }
    }
    // The `!!` throws NullPointerException if the helper yields null instead of a UnityToken.
    return _helper.suspendRequest(_httpClient, _ext, typeInfo<UnityToken>())!!
  }

  override suspend fun getArcGisToken(
    userName: String,
    password: String,
    referer: String,
    f: String
  ): ArcGisToken {
    val _ext: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("GET")
      url {
        // This call ignores _baseUrl and uses a fixed absolute URL; the four arguments follow
        // request=getToken as query parameters.
        takeFrom("https://portal.example/sharing/generateToken?request=getToken")
        // Query parameters are added to the enclosing request builder
        userName?.let { parameter("userName", "$it") }
        password?.let { parameter("password", "$it") }
        referer?.let { parameter("referer", "$it") }
        f?.let { parameter("f", "$it") }
      }
    }
    return _helper.suspendRequest(_httpClient, _ext, typeInfo<ArcGisToken>())!!
  }
}
