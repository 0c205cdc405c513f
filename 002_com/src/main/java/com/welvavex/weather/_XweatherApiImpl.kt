/*
 * Implements the XweatherApi calls on Ktorfit by building each HTTP request by hand. Each method
 * fills a builder lambda that sets GET, joins the Ktorfit base URL with a fixed path (plus, for
 * most calls, the URL-encoded argument) and adds client_id and client_secret as query parameters.
 * It then wraps the expected response type in TypeData and hands both to one shared
 * KtorfitConverterHelper, which sends the request and converts the body.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.XWConditionsSummary
import com.welvavex.data.repository.weather.XWResponseMulti
import com.welvavex.data.repository.weather.XWResponseSingle
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

public class _XweatherApiImpl(
  private val _ktorfit: Ktorfit,
) : XweatherApi {
  /**
   * Built once from the injected Ktorfit, so all four calls share its HTTP client, base URL and
   * response converters.
   */
  private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

  override suspend fun getConditions(
    `clientID`: String,
    `client_secret`: String,
    `location`: String,
  ): XWResponseMulti {
    val request : (HttpRequestBuilder) -> Unit = { _builder ->
      _builder.method = HttpMethod.parse("""GET""")
      _builder.url {
        // The plain string join relies on baseUrl ending in a slash; a location of "san diego"
        // gives a path ending in conditions/san%20diego.
        takeFrom(_ktorfit.baseUrl + "conditions/" + location.encodeURLPath())
        if(clientID != null) {
        _builder.parameter("client_id", clientID)
        }
        if(client_secret != null) {
        _builder.parameter("client_secret", client_secret)
        }
      }
    }
    // Both the class and the full Kotlin type are passed so the converter knows which type to
    // decode the body into.
    val typeData = TypeData.createTypeData(typeInfo = TypeInfo(XWResponseMulti::class, typeOf<XWResponseMulti>()))
    // If the helper yields null, the !! throws NullPointerException instead of returning.
    return _helper.suspendRequest<XWResponseMulti>(typeData, request)!!
  }

  override suspend fun getConditionsSummary(
    `clientID`: String,
    `client_secret`: String,
    `location`: String,
  ): XWConditionsSummary {
    val request : (HttpRequestBuilder) -> Unit = { _builder ->
      _builder.method = HttpMethod.parse("""GET""")
      _builder.url {
        // Same shape as getConditions, differing only in the summary path segment and the decoded
        // type.
        takeFrom(_ktorfit.baseUrl + "conditions/summary/" + location.encodeURLPath())
        if(clientID != null) {
        _builder.parameter("client_id", clientID)
        }
        if(client_secret != null) {
        _builder.parameter("client_secret", client_secret)
        }
      }
    }
    val typeData = TypeData.createTypeData(typeInfo = TypeInfo(XWConditionsSummary::class, typeOf<XWConditionsSummary>()))
    return _helper.suspendRequest<XWConditionsSummary>(typeData, request)!!
  }

  override suspend fun getPlaces(
    `clientID`: String,
    `client_secret`: String,
    `query`: String,
    `limit`: Int,
  ): XWResponseMulti {
    val request : (HttpRequestBuilder) -> Unit = { _builder ->
      _builder.method = HttpMethod.parse("""GET""")
      _builder.url {
        // Search takes no path argument, so query and limit travel as query-string parameters
        // instead.
        takeFrom(_ktorfit.baseUrl + "places/search")
        if(clientID != null) {
        _builder.parameter("client_id", clientID)
        }
        if(client_secret != null) {
        _builder.parameter("client_secret", client_secret)
        }
        if(query != null) {
        _builder.parameter("query", query)
        }
        // Added with no check, so the Int is always sent, e.g. limit=10.
        _builder.parameter("limit", limit)
      }
    }
    val typeData = TypeData.createTypeData(typeInfo = TypeInfo(XWResponseMulti::class, typeOf<XWResponseMulti>()))
    return _helper.suspendRequest<XWResponseMulti>(typeData, request)!!
  }

  override suspend fun getPlace(
    `clientID`: String,
    `client_secret`: String,
    `input`: String,
  ): XWResponseSingle {
    val request : (HttpRequestBuilder) -> Unit = { _builder ->
      _builder.method = HttpMethod.parse("""GET""")
      _builder.url {
        takeFrom(_ktorfit.baseUrl + "places/" + input.encodeURLPath())
        if(clientID != null) {
        _builder.parameter("client_id", clientID)
        }
        if(client_secret != null) {
        _builder.parameter("client_secret", client_secret)
        }
      }
    }
    // Decodes to XWResponseSingle, unlike the XWResponseMulti that getPlaces returns.
    val typeData = TypeData.createTypeData(typeInfo = TypeInfo(XWResponseSingle::class, typeOf<XWResponseSingle>()))
    return _helper.suspendRequest<XWResponseSingle>(typeData, request)!!
  }
}
