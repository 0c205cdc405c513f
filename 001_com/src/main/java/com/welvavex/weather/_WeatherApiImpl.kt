/*
 * Implements WeatherApi by building GET requests against the Ktorfit base URL and passing them to
 * a KtorfitConverterHelper, which sends each one and converts the response into the requested
 * type. Each method builds a request-configuration lambda that appends an endpoint path to baseUrl
 * and adds the key and q query parameters. It pairs that lambda with a TypeData describing the
 * return type.
 */
package com.welvavex.weather

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.repository.weather.WeatherLocation
import com.welvavex.data.repository.weather.WeatherObject
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

@StabilityInferred(parameters = 0)
class _WeatherApiImpl(private val _ktorfit: Ktorfit) : WeatherApi {
	private val _helper:  KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)
	override suspend fun getWeatherData(apiKey: String, location: String): WeatherObject {
		val ext: HttpRequestBuilder.() -> Unit = {
			this.method = HttpMethod.parse("GET")
			url {
				// The path is joined by plain string concatenation, so baseUrl needs a trailing
				// slash for the endpoint to land correctly.
				val url: String = _ktorfit.baseUrl + "forecast.json"
				takeFrom(url)
				apiKey?.let{parameter("key", "$it")}
				location?.let{parameter("q", "$it")}
			}
		}
		val typeData: TypeData = TypeData.createTypeData(typeInfo = typeInfo<WeatherObject>())
		// The !! throws a NullPointerException if the helper yields null instead of a
		// WeatherObject.
		return _helper.suspendRequest(typeData, ext)!!
	}
	override suspend fun getWeatherLocationSearch(apiKey: String, location: String): List<WeatherLocation> {
		val ext: HttpRequestBuilder.() -> Unit = {
			this.method = HttpMethod.parse("GET")
			url {
				val url: String = _ktorfit.baseUrl + "search.json"
				takeFrom(url)
				apiKey?.let{parameter("key", "$it")}
				location?.let{parameter("q", "$it")}
			}
		}
		val typeData: TypeData = TypeData.createTypeData(typeInfo = typeInfo<List<WeatherLocation>>())
		return _helper.suspendRequest(typeData, ext)!!
	}
}
public fun Ktorfit.createWeatherApi(): WeatherApi = _WeatherApiImpl(this)
