/*
 * Implements WeatherApi by issuing HTTP GET requests through a Ktor HttpClient. Each method builds
 * a request-config lambda that points at the base URL plus an endpoint file and adds the "key" and
 * "q" query parameters. It then passes that lambda, the client and the expected response type to
 * KtorfitConverterHelper, which runs the request and converts the body.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.WeatherLocation
import com.welvavex.data.repository.weather.WeatherObject
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

@Suppress(
  "UNCHECKED_CAST",
  "NAME_SHADOWING",
  "UNUSED_ANONYMOUS_PARAMETER",
  "USELESS_CAST"
)
public class _WeatherApiImpl(
  private val _baseUrl: String,
  private val _httpClient: HttpClient,
  private val _helper: KtorfitConverterHelper,
) : WeatherApi {
  public override suspend fun getWeatherData(apiKey: String, location: String): WeatherObject {
    val _requestConfig: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("GET")
      url {
        // The endpoint is joined by plain string concatenation, so _baseUrl must end with "/"; a
        // base of ".../v1/" gives ".../v1/forecast.json".
        takeFrom(_baseUrl + "forecast.json")

        // Both arguments are non-nullable Strings, so these checks always pass and both parameters
        // are always sent.
        if (apiKey != null) {
          parameter(key = "key", value = "$apiKey")
        }
        if (location != null) {
          parameter(key = "q", value = "$location")
        }
      }

    }
    val _typeInfo = typeInfo<WeatherObject>()
    // `!!` throws NullPointerException if the helper yields null instead of a converted
    // WeatherObject.
    return _helper.suspendRequest(_httpClient,_requestConfig,_typeInfo)!!
  }

  public override suspend fun getWeatherLocationSearch(apiKey: String, location: String):
      List<WeatherLocation> {
    val _requestConfig: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("GET")
      url {
        takeFrom(_baseUrl + "search.json")

        if (apiKey != null) {
          parameter(key = "key", value = "$apiKey")
        }
        if (location != null) {
          parameter(key = "q", value = "$location")
        }
      }

    }
    // typeInfo keeps the full generic type, so the converter knows the body is a list of
    // WeatherLocation.
    val _typeInfo = typeInfo<List<WeatherLocation>>()
    return _helper.suspendRequest(_httpClient,_requestConfig,_typeInfo)!!
  }
}
