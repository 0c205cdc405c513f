/*
 * Implements XweatherApi by turning each call into a GET request sent through Ktorfit. Each method
 * builds a lambda that sets the HTTP method, appends a path to the Ktorfit base URL and adds the
 * credentials as query parameters. It then builds TypeData naming the expected response class and
 * passes both to the shared converter helper, which sends the request and decodes the body. The
 * only shared state is the Ktorfit instance and the helper built from it.
 */
package com.welvavex.weather

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

class _XweatherApiImpl(
	private val _ktorfit: Ktorfit,
) : XweatherApi {
	/**
	 * Built once from the same Ktorfit and reused by every method, so all requests use that
	 * instance's client and converters.
	 */
	private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

	override suspend fun getConditions(clientID: String, client_secret: String, location: String): com.welvavex.data.repository.weather.XWResponseMulti {
		val _ext: HttpRequestBuilder.() -> Unit = {
			this.method = HttpMethod.parse("GET")
			this.url {
				// The base URL is joined as a plain string, so it must end with a slash. The
				// location is path-encoded first, so a space becomes %20 rather than splitting the
				// path.
				takeFrom( _ktorfit.baseUrl + "conditions/" + location.encodeURLPath())
				// Both credentials are added to the query string of every request this class
				// makes.
				if (clientID != null) {
					parameter("client_id",  clientID.toString())
				}
				if (client_secret != null) {
					parameter("client_secret",  client_secret.toString())
				}
			}
		}
		// The TypeData tells the helper which class to decode the response into.
		val _typeData = TypeData.createTypeData(
			typeInfo = typeInfo<com.welvavex.data.repository.weather.XWResponseMulti>(),
		)
		// The helper's result is forced non-null with !!, so a null result throws
		// NullPointerException instead of being returned.
		return _helper.suspendRequest<com.welvavex.data.repository.weather.XWResponseMulti, com.welvavex.data.repository.weather.XWResponseMulti>(_typeData, _ext)!!
	}

	override suspend fun getConditionsSummary(clientID: String, client_secret: String, location: String): com.welvavex.data.repository.weather.XWConditionsSummary {
		val _ext: HttpRequestBuilder.() -> Unit = {
			this.method = HttpMethod.parse("GET")
			this.url {
				// Same request shape as getConditions; only the path segment and the decoded
				// response type differ.
				takeFrom( _ktorfit.baseUrl + "conditions/summary/" + location.encodeURLPath())
				if (clientID != null) {
					parameter("client_id",  clientID.toString())
				}
				if (client_secret != null) {
					parameter("client_secret",  client_secret.toString())
				}
			}
		}
		val _typeData = TypeData.createTypeData(
			typeInfo = typeInfo<com.welvavex.data.repository.weather.XWConditionsSummary>(),
		)
		return _helper.suspendRequest<com.welvavex.data.repository.weather.XWConditionsSummary, com.welvavex.data.repository.weather.XWConditionsSummary>(_typeData, _ext)!!
	}

	override suspend fun getPlaces(clientID: String, client_secret: String, query: String, limit: Int): com.welvavex.data.repository.weather.XWResponseMulti {
		val _ext: HttpRequestBuilder.() -> Unit = {
			this.method = HttpMethod.parse("GET")
			this.url {
				// The path is fixed here. The search text goes in the query string, which
				// parameter encodes, so it is not path-encoded.
				takeFrom( _ktorfit.baseUrl + "places/search")
				if (clientID != null) {
					parameter("client_id",  clientID.toString())
				}
				if (client_secret != null) {
					parameter("client_secret",  client_secret.toString())
				}
				if (query != null) {
					parameter("query",  query.toString())
				}
				// The limit is always sent as decimal text, for example 5 becomes "5". No range is
				// checked here.
				parameter("limit",  limit.toString())
			}
		}
		val _typeData = TypeData.createTypeData(
			typeInfo = typeInfo<com.welvavex.data.repository.weather.XWResponseMulti>(),
		)
		return _helper.suspendRequest<com.welvavex.data.repository.weather.XWResponseMulti, com.welvavex.data.repository.weather.XWResponseMulti>(_typeData, _ext)!!
	}

	override suspend fun getPlace(clientID: String, client_secret: String, input: String): com.welvavex.data.repository.weather.XWResponseSingle {
		val _ext: HttpRequestBuilder.() -> Unit = {
			this.method = HttpMethod.parse("GET")
			this.url {
				// The input is path-encoded and becomes the last path segment.
				takeFrom( _ktorfit.baseUrl + "places/" + input.encodeURLPath())
				if (clientID != null) {
					parameter("client_id",  clientID.toString())
				}
				if (client_secret != null) {
					parameter("client_secret",  client_secret.toString())
				}
			}
		}
		val _typeData = TypeData.createTypeData(
			typeInfo = typeInfo<com.welvavex.data.repository.weather.XWResponseSingle>(),
		)
		return _helper.suspendRequest<com.welvavex.data.repository.weather.XWResponseSingle, com.welvavex.data.repository.weather.XWResponseSingle>(_typeData, _ext)!!
	}

}
