/*
 * Builds two token POST requests and hands each to the Ktorfit converter helper, which runs it on
 * the shared HttpClient and converts the response into the requested model. The Unity request
 * resolves against the injected base URL with a JSON body; the ArcGIS request uses a fixed
 * absolute URL with form-encoded fields.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.ArcGisToken
import com.welvavex.unity.api.model.UnityToken
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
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
    // The !! turns a null result from the helper into a NullPointerException.
    return _helper.suspendRequest(_httpClient, _ext, typeInfo<UnityToken>())!!
  }

  override suspend fun getArcGisToken(
    userName: String,
    password: String,
    referer: String,
    f: String
  ): ArcGisToken {
    val _ext: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("POST")
      url {
        takeFrom("https://maps.example/sharing/generateToken?request=getToken")
      }
      setBody(FormDataContent(Parameters.build {
        append("userName", userName)
        append("password", password)
        append("referer", referer)
        append("f", f)
      }))
    }
    return _helper.suspendRequest(_httpClient, _ext, typeInfo<ArcGisToken>())!!
  }
}
