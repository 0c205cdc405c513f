/*
 * Implements the directory lookup by sending a GET request and decoding the response as a list of
 * organisations. The request builder and type info are made on each call and handed to the
 * converter helper, which runs the request on the shared client.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.Organisation
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Default implementation of [DirectoryApi] */
internal class _DirectoryApiImpl : DirectoryApi {
  /**
   * Used as the leading part of every request URL, with no separator added.
   */
  private val _baseUrl: String

  private val _httpClient: HttpClient

  private val _helper: KtorfitConverterHelper

  constructor(
    _baseUrl: String,
    _httpClient: HttpClient,
    _helper: KtorfitConverterHelper
  ) {
    this._baseUrl = _baseUrl
    this._httpClient = _httpClient
    this._helper = _helper
  }

  override suspend fun getOrganisation(url: String, instance: String): List<Organisation> {
    val _ext: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("GET")

      url {
        // Pieces are joined as is, so the url argument must end in a slash: base b, url p/ and
        // instance n give b + p/ + organizations?name= + n.
        takeFrom(_baseUrl + "$url".encodeURLPath() + "organizations?name=" + "$instance".encodeURLPath())
      }
    }

    // The full type is optional; fall back to the class alone if it can't be built.
    val _type: KType? = try {
      typeOf<List<Organisation>>()
    } catch (e: Throwable) {
      null
    }

    // The !! throws a NullPointerException if the helper returns null instead of a list.
    return _helper.suspendRequest<List<Organisation>>(
      _httpClient,
      _ext,
      TypeInfo(
        kotlin.collections.List::class,
        _type,
      )
    )!!
  }
}
