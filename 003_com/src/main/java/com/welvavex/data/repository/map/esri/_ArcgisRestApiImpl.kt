/*
 * Implements ArcgisRestApi with one GET whose response the Ktorfit converter helper turns into a
 * LayerDefinition.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import kotlin.text.startsWith

internal class _ArcgisRestApiImpl(
  private val _baseUrl: String,
  private val _httpClient: HttpClient,
  private val _helper: KtorfitConverterHelper,
) : ArcgisRestApi {
  public override suspend fun getLayerData(
    layerUrl: String,
    token: String,
    f: String,
  ): LayerDefinition = _helper.suspendRequest<LayerDefinition>(
      _httpClient, { method = HttpMethod.parse(method = "GET")
        url {
          // A layerUrl starting with "http" (which also covers "https") is used as given; any
          // other value is appended to _baseUrl with no separator added.
          val baseUrl = if (layerUrl.startsWith(prefix = "http")) "" else _baseUrl
          takeFrom(baseUrl + layerUrl)
          // token and f are non-null Strings, so both query parameters are always sent, even when
          // empty.
          token?.let{ parameter(key = "token", value =
              "$it") }
          f?.let{ parameter(key = "f", value = "$it") }
        }
      })
}
