/*
 * Implements WebmapApi by building GET requests from a base URL and passing them to the Ktorfit
 * converter helper. The helper runs each request on the shared HttpClient and converts the
 * response body into the requested type.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

internal class _WebmapApiImpl(
  private val _baseUrl: String,
  private val _httpClient: HttpClient,
  private val _helper: KtorfitConverterHelper,
) : WebmapApi {
  override suspend fun getWebmapData(webmapId: String, token: String): Webmap = _helper.suspendRequest<Webmap>(_httpClient, {
    this.method = HttpMethod.parse("GET")
    this.url {
      // No separator is added, so the base URL must already end where the webmap id begins, and
      // the id and token are path-encoded first.
      takeFrom(_baseUrl + webmapId.encodeURLPath() + "/data?f=json&token=" + token.encodeURLPath())
    }
  }, typeInfo<Webmap>())

  override suspend fun getItemProperties(webmapId: String): ItemProperties = _helper.suspendRequest<ItemProperties>(_httpClient, {
    this.method = HttpMethod.parse("GET")
    this.url {
      takeFrom(_baseUrl + webmapId.encodeURLPath() + "?f=json")
    }
  }, typeInfo<ItemProperties>())
}
