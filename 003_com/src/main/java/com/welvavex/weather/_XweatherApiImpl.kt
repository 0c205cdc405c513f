/*
 * Implements XweatherApi by describing each call as an HTTP GET and handing it to the converter
 * helper, which sends it through the shared HttpClient and turns the response into the declared
 * result type. Every method appends a fixed path to the base URL, plus one encoded caller value in
 * three of them, then attaches client_id and client_secret as query parameters. The class holds
 * only its three constructor values and never changes them.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.XWConditionsSummary
import com.welvavex.data.repository.weather.XWResponseMulti
import com.welvavex.data.repository.weather.XWResponseSingle

import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

/**
 * The base URL is joined to each path by plain string concatenation, so it needs a trailing slash:
 * a base of "B/" with location "paris" gives "B/conditions/paris".
 */
internal class _XweatherApiImpl(
  private val _baseUrl: String,
  private val _httpClient: HttpClient,
  private val _helper: KtorfitConverterHelper
) : XweatherApi {
  override suspend fun getConditions(
    clientID: String,
    client_secret: String,
    location: String
  ): XWResponseMulti = _helper.suspendRequest<XWResponseMulti,XWResponseMulti>(_httpClient,
      {
      method = HttpMethod.parse("GET")
      url {
        // encodeURLPath escapes characters that a path cannot hold, so a location of "new york" is
        // sent as "new%20york".
        takeFrom(_baseUrl + "conditions/" + location.encodeURLPath())
        if (clientID != null) parameter("client_id", clientID)
        if (client_secret != null) parameter("client_secret", client_secret)
      }
    }, typeInfo<XWResponseMulti>())!!

  override suspend fun getConditionsSummary(
    clientID: String,
    client_secret: String,
    location: String
  ): XWConditionsSummary = _helper.suspendRequest<XWConditionsSummary,XWConditionsSummary>(_httpClient,
      {
      method = HttpMethod.parse("GET")
      url {
        takeFrom(_baseUrl + "conditions/summary/" + location.encodeURLPath())
        if (clientID != null) parameter("client_id", clientID)
        if (client_secret != null) parameter("client_secret", client_secret)
      }
    }, typeInfo<XWConditionsSummary>())!!

  override suspend fun getPlaces(
    clientID: String,
    client_secret: String,
    query: String,
    limit: Int
  ): XWResponseMulti = _helper.suspendRequest<XWResponseMulti,XWResponseMulti>(_httpClient,
      {
      method = HttpMethod.parse("GET")
      url {
        // Search puts its text in the query string rather than the path, and parameter handles its
        // encoding.
        takeFrom(_baseUrl + "places/search")
        if (clientID != null) parameter("client_id", clientID)
        if (client_secret != null) parameter("client_secret", client_secret)
        if (query != null) parameter("query", query)
        // limit is sent as its decimal text, so 10 becomes limit=10.
        parameter("limit", "$limit")
      }
    }, typeInfo<XWResponseMulti>())!!

  override suspend fun getPlace(
    clientID: String,
    client_secret: String,
    input: String
  ): XWResponseSingle = _helper.suspendRequest<XWResponseSingle,XWResponseSingle>(_httpClient,
      {
      method = HttpMethod.parse("GET")
      url {
        takeFrom(_baseUrl + "places/" + input.encodeURLPath())
        if (clientID != null) parameter("client_id", clientID)
        if (client_secret != null) parameter("client_secret", client_secret)
      }
    }, typeInfo<XWResponseSingle>())!!
}
