/*
 * Implements TokenApi by describing each POST request in a builder lambda and passing it, with
 * TypeData for the expected result, to Ktorfit's converter helper, which sends the request and
 * converts the response. The helper's nullable result is forced with !!, so a null conversion
 * throws instead of returning.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.ArcGisToken
import com.welvavex.unity.api.model.UnityToken
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.takeFrom
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal class _TokenApiImpl(
  private val _ktorfit: de.jensklingenberg.ktorfit.Ktorfit,
) : TokenApi {
  private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

  override suspend fun getUnityToken(rawBody: LoginPayload): UnityToken {
    val _builder: (HttpRequestBuilder) -> Unit = { builder ->
       builder.method = HttpMethod.parse("POST")
       builder.url {
         // The path is joined to the base URL by plain string concatenation, so no separator is
         // added between them.
         takeFrom(_ktorfit.baseUrl + "unity/tokens?f=json")
       }
       builder.setBody(rawBody)
       builder.headers {
         append("Accept", "text/plain")
         append("Content-Type", "application/json")
       }
    }
    val _typeData: TypeData = TypeData.createTypeData(typeInfo = TypeInfo(UnityToken::class, typeOf<UnityToken>()))
    return _helper.suspendRequest<UnityToken>(_typeData, _builder)!!
  }

  override suspend fun getArcGisToken(
    userName: String,
    password: String,
    referer: String,
    f: String,
  ): ArcGisToken {
    val _builder: (HttpRequestBuilder) -> Unit = { builder ->
       builder.method = HttpMethod.parse("POST")
       builder.url {
         // An absolute URL is used here, so this call does not depend on the Ktorfit base URL.
         takeFrom("https://maps.example/sharing/generateToken?request=getToken")
       }
       builder.setBody(FormDataContent(Parameters.build {
         append("userName", userName)
         append("password", password)
         append("referer", referer)
         append("f", f)
       }))
    }
    val _typeData: TypeData = TypeData.createTypeData(typeInfo = TypeInfo(ArcGisToken::class, typeOf<ArcGisToken>()))
    return _helper.suspendRequest<ArcGisToken>(_typeData, _builder)!!
  }
}
