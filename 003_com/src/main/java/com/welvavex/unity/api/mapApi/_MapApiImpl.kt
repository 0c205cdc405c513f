/*
 * Sends the map service's HTTP GET calls and turns each response into a typed model. Each MapApi
 * method builds a request-builder lambda. The lambda sets the method to GET, joins the shared base
 * URL with a path-encoded relative path, and adds query parameters. The shared converter helper
 * then sends the request on the shared HttpClient and converts the body into the method's return
 * type. The three constructor values are never reassigned, so every call reuses the same client,
 * helper and base URL.
 */
package com.welvavex.unity.api.mapApi

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.presenter.map.ArcgisRestInfoModel
import com.welvavex.presenter.map.MapToken
import com.welvavex.unity.api.model.arcgis.FeatureLayerDefinition
import com.welvavex.unity.api.model.arcgis.TiledMapDefinition
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

@StabilityInferred(parameters = 0)
internal class _MapApiImpl(
    private val _baseUrl: String,
    private val _httpClient: HttpClient,
    private val _helper: KtorfitConverterHelper,
) : MapApi {
    override suspend fun fetchOnlineBasemapDefinition(restUrl: String, f: String): TiledMapDefinition {
        // The lambda only configures the request; nothing is sent until suspendRequest applies it
        // to the client.
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            this.url {
                // This is plain string concatenation, so no slash is added between base and path.
                // encodeURLPath escapes characters such as spaces but keeps slashes, so "a b/c"
                // becomes "a%20b/c".
                takeFrom(_baseUrl + restUrl.encodeURLPath())
                f?.let { parameter("f", it.toString()) }
            }
        }
        // The type is given both as the expected result and through typeInfo, so the helper can
        // pick a converter for TiledMapDefinition at runtime.
        return _helper.suspendRequest<TiledMapDefinition, TiledMapDefinition>(_httpClient,
                _ext,
                typeInfo<TiledMapDefinition>())
    }

    override suspend fun fetchAuthTokenUrl(infoUrl: String, f: String): ArcgisRestInfoModel {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            this.url {
                takeFrom(_baseUrl + infoUrl.encodeURLPath())
                f?.let { parameter("f", it.toString()) }
            }
        }
        return _helper.suspendRequest<ArcgisRestInfoModel, ArcgisRestInfoModel>(_httpClient,
                _ext,
                typeInfo<ArcgisRestInfoModel>())
    }

    override suspend fun fetchAuthToken(
        tokenUrl: String,
        request: String,
        username: String,
        password: String,
        clientid: String,
    ): MapToken {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            this.url {
                takeFrom(_baseUrl + tokenUrl.encodeURLPath())
                // Each non-null argument becomes a query parameter of the same name, added in this
                // order.
                request?.let { parameter("request", it.toString()) }
                username?.let { parameter("username", it.toString()) }
                password?.let { parameter("password", it.toString()) }
                clientid?.let { parameter("clientid", it.toString()) }
            }
        }
        return _helper.suspendRequest<MapToken, MapToken>(_httpClient,
                _ext,
                typeInfo<MapToken>())
    }

    override suspend fun fetchLayerDefinition(
        layerUrl: String,
        token: String?,
        f: String,
    ): FeatureLayerDefinition {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            this.url {
                takeFrom(_baseUrl + layerUrl.encodeURLPath())
                // token is nullable; when it is null, the parameter is left out entirely rather
                // than sent empty.
                token?.let { parameter("token", it.toString()) }
                f?.let { parameter("f", it.toString()) }
            }
        }
        return _helper.suspendRequest<FeatureLayerDefinition, FeatureLayerDefinition>(_httpClient,
                _ext,
                typeInfo<FeatureLayerDefinition>())
    }
}
