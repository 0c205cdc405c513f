/*
 * Implements WeatherApi on top of a Ktorfit instance by sending GET requests to paths under its
 * base URL and having a converter helper perform each call and decode the response body. Each
 * method builds a lambda that configures the request, captures its return type as TypeData, and
 * passes both to suspendRequest. The two methods share only the Ktorfit instance and its helper,
 * and no state changes between calls.
 */
package com.welvavex.weather

import com.welvavex.data.repository.weather.WeatherLocation
import com.welvavex.data.repository.weather.WeatherObject
import io.ktor.client.request.parameter
import io.ktor.http.takeFrom

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "USELESS_CAST", "REDUNDANT_PROJECTION")
public class _WeatherApiImpl(
    private val _ktorfit: de.jensklingenberg.ktorfit.Ktorfit,
) : WeatherApi {
    private val _helper: de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper =
            de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper(_ktorfit)

    override suspend fun getWeatherData(apiKey: String, location: String): WeatherObject {
        val _ext: io.ktor.client.request.HttpRequestBuilder.() -> kotlin.Unit = {
            this.method = io.ktor.http.HttpMethod.Companion.parse("GET")
            this.url {
                // The path is joined by plain string concatenation, so baseUrl must end with a
                // slash: a base ending in v1/ yields v1/forecast.json.
                takeFrom(_ktorfit.baseUrl + "forecast.json")
                // The apiKey is sent as the "key" query parameter and the location as "q".
                apiKey?.let { parameter("key", "$it") }
                location?.let { parameter("q", "$it") }
            }
        }
        // Wrapping typeOf in runCatching means a reflection failure leaves TypeInfo with only the
        // KClass instead of aborting the call.
        val _typeInfo = kotlin.runCatching { kotlin.reflect.typeOf<WeatherObject>() }
        val _typeData =
                de.jensklingenberg.ktorfit.converter.TypeData.Companion.createTypeData(
                    typeInfo = io.ktor.util.reflect.TypeInfo(WeatherObject::class as kotlin.reflect.KClass<*>, _typeInfo.getOrNull())
                )
        // The !! turns a null result from the helper into a NullPointerException instead of a null
        // return.
        return _helper.suspendRequest<WeatherObject, WeatherObject>(_typeData, _ext)!!
    }

    override suspend fun getWeatherLocationSearch(apiKey: String, location: String): List<WeatherLocation> {
        val _ext: io.ktor.client.request.HttpRequestBuilder.() -> kotlin.Unit = {
            this.method = io.ktor.http.HttpMethod.Companion.parse("GET")
            this.url {
                takeFrom(_ktorfit.baseUrl + "search.json")
                apiKey?.let { parameter("key", "$it") }
                location?.let { parameter("q", "$it") }
            }
        }
        val _typeInfo = kotlin.runCatching { kotlin.reflect.typeOf<List<WeatherLocation>>() }
        val _typeData =
                de.jensklingenberg.ktorfit.converter.TypeData.Companion.createTypeData(
                    typeInfo = io.ktor.util.reflect.TypeInfo(kotlin.collections.List::class as kotlin.reflect.KClass<*>, _typeInfo.getOrNull())
                )
        return _helper.suspendRequest<List<WeatherLocation>, List<WeatherLocation>>(_typeData, _ext)!!
    }
}
