/*
 * Implements MapApi by issuing GET requests to paths appended to the Ktorfit base URL and turning
 * each response body into a typed model. Each method first builds TypeData for its return type,
 * then passes a request-builder lambda to the shared helper's suspendRequest, which sends the
 * request and runs the converters. The helper and every URL come from the same Ktorfit instance.
 * Results are force-unwrapped, so a null conversion result throws a NullPointerException.
 */
package com.welvavex.unity.api.mapApi

import com.welvavex.presenter.map.ArcgisRestInfoModel
import com.welvavex.presenter.map.MapToken
import com.welvavex.unity.api.model.arcgis.FeatureLayerDefinition
import com.welvavex.unity.api.model.arcgis.TiledMapDefinition
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

internal class _MapApiImpl(
  private val _ktorfit: Ktorfit
) : MapApi {
  /**
   * Built once from the same Ktorfit, so that instance's converters decide how bodies become
   * models.
   */
  private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

  override suspend fun fetchOnlineBasemapDefinition(restUrl: String, f: String): TiledMapDefinition {
    // TypeData carries the reified return type, letting the helper pick a converter that yields
    // TiledMapDefinition.
    val _typeData = TypeData.createTypeData(
      typeInfo = typeInfo<TiledMapDefinition>()
    )
    return _helper.suspendRequest<TiledMapDefinition>(_typeData) {
      this.method = HttpMethod.parse("GET")
      url {
        // The path is path-encoded and then concatenated to baseUrl with no separator added: a
        // base ending in "/" plus "a b/x" gives base + "a%20b/x".
        takeFrom(_ktorfit.baseUrl + restUrl.encodeURLPath())
        f?.let{
          parameter("f", f.toString())
        }
      }
    }!!
  }

  override suspend fun fetchAuthTokenUrl(infoUrl: String, f: String): ArcgisRestInfoModel {
    val _typeData = TypeData.createTypeData(
      typeInfo = typeInfo<ArcgisRestInfoModel>()
    )
    return _helper.suspendRequest<ArcgisRestInfoModel>(_typeData) {
      this.method = HttpMethod.parse("GET")
      url {
        // Same building scheme as the basemap call; only infoUrl and the result type differ.
        takeFrom(_ktorfit.baseUrl + infoUrl.encodeURLPath())
        f?.let{
          parameter("f", f.toString())
        }
      }
    }!!
  }

  override suspend fun fetchAuthToken(
    tokenUrl: String,
    request: String,
    username: String,
    password: String,
    clientid: String,
  ): MapToken {
    val _typeData = TypeData.createTypeData(
      typeInfo = typeInfo<MapToken>()
    )
    return _helper.suspendRequest<MapToken>(_typeData) {
      this.method = HttpMethod.parse("GET")
      url {
        // All four values are appended as query parameters on the GET URL, in the order request,
        // username, password, clientid.
        takeFrom(_ktorfit.baseUrl + tokenUrl.encodeURLPath())
        request?.let{
          parameter("request", request.toString())
        }
        username?.let{
          parameter("username", username.toString())
        }
        password?.let{
          parameter("password", password.toString())
        }
        clientid?.let{
          parameter("clientid", clientid.toString())
        }
      }
    }!!
  }

  override suspend fun fetchLayerDefinition(
    layerUrl: String,
    token: String?,
    f: String,
  ): FeatureLayerDefinition {
    val _typeData = TypeData.createTypeData(
      typeInfo = typeInfo<FeatureLayerDefinition>()
    )
    return _helper.suspendRequest<FeatureLayerDefinition>(_typeData) {
      this.method = HttpMethod.parse("GET")
      url {
        takeFrom(_ktorfit.baseUrl + layerUrl.encodeURLPath())
        // token is nullable, so when it is null the "token" parameter is left out entirely; f is
        // non-null and is always sent.
        token?.let{
          parameter("token", token.toString())
        }
        f?.let{
          parameter("f", f.toString())
        }
      }
    }!!
  }
}
