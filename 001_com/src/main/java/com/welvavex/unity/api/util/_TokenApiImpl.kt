/*
 * Implements TokenApi by describing each HTTP request as a builder lambda and passing it, with the
 * expected response type, to Ktorfit's converter helper, which sends the request and converts the
 * reply. The unity token request is a JSON POST to a path under the Ktorfit base URL. The other
 * token request posts form-encoded credentials to a fixed absolute address.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.ArcGisToken
import com.welvavex.unity.api.model.UnityToken
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.InternalKtorfitApi
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.setBody
import io.ktor.http.Parameters
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

@Suppress(names = arrayOf("CAST_NEVER_SUCCEEDS", "IMPLICIT_NOT_NULL", "UNCHECKED_CAST"))
@OptIn(InternalKtorfitApi::class)
internal class _TokenApiImpl(
  private val _ktorfit: Ktorfit,
) : TokenApi {
    /**
     * One helper is built from the injected Ktorfit instance and shared by both methods.
     */
    private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(ktorfit = _ktorfit)

    override suspend fun getUnityToken(rawBody: LoginPayload): UnityToken {
        // The lambda only configures the request; the helper applies it when it sends.
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = io.ktor.http.HttpMethod.parse("POST")
            this.url {
                takeFrom(_ktorfit.baseUrl + "unity/tokens?f=json")
            }
            this.headers {
                this.append("Accept", "text/plain")
                this.append("Content-Type", "application/json")
            }
            this.setBody(rawBody)
        }

        // TypeData tells the helper which type to convert the response body into.
        val _typeData: TypeData = de.jensklingenberg.ktorfit.converter.TypeData.createTypeData(
            typeInfo = typeInfo<UnityToken>()
        )

        // The !! throws NullPointerException if the helper returns null instead of a token.
        return _helper.suspendRequest(_typeData, _ext)!!
    }

    override suspend fun getArcGisToken(
        userName: String,
        password: String,
        referer: String,
        f: String,
    ): ArcGisToken {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = io.ktor.http.HttpMethod.parse("POST")
            this.url {
                // This absolute address ignores _ktorfit.baseUrl.
                takeFrom("https://maps.example/sharing/generateToken?request=getToken")
            }
            // The fields go form-encoded in the body, as TokenApi declares
            this.setBody(FormDataContent(Parameters.build {
                // FormDataContent sends these four fields as an application/x-www-form-urlencoded
                // body.
                append("userName", userName)
                append("password", password)
                append("referer", referer)
                append("f", f)
            }))
        }

        val _typeData: TypeData = de.jensklingenberg.ktorfit.converter.TypeData.createTypeData(
            typeInfo = typeInfo<ArcGisToken>()
        )

        return _helper.suspendRequest(_typeData, _ext)!!
    }
}
