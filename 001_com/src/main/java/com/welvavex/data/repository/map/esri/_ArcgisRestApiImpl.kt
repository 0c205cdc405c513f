/*
 * Implements ArcgisRestApi on top of Ktorfit by building the request by hand. getLayerData puts
 * the method, URL and query parameters into a request-builder lambda. It then hands the lambda to
 * the converter helper, which sends the request and decodes the response into a LayerDefinition.
 */
package com.welvavex.data.repository.map.esri

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

@Suppress(
    "NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST", "REDUNDANT_PROJECTION",
    "RemoveExplicitTypeArguments", "UNCHECKED_CAST", "UNUSED"
)
@OptIn(ExperimentalStdlibApi::class)
@StabilityInferred(parameters = 0)
public class _ArcgisRestApiImpl(
    private val _ktorfit: Ktorfit,
) : ArcgisRestApi {
    /**
     * One converter helper per instance, created from the same Ktorfit that supplies the base URL.
     */
    private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

    override suspend fun getLayerData(
        layerUrl: String,
        token: String,
        f: String,
    ): LayerDefinition {
        val _extensionFunction0: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            this.url {
                // Relative layer URLs are resolved against the base URL
                val _prefix: String = if (!layerUrl.startsWith("http")) _ktorfit.baseUrl else null ?: ""
                takeFrom(_prefix + layerUrl)
                if (token != null) {
                    // Both values go out as query parameters named "token" and "f".
                    parameter("token", token.toString())
                }
                if (f != null) {
                    parameter("f", f.toString())
                }
            }
        }
        // The type data tells the helper to decode the body as LayerDefinition, and the !! throws
        // if the helper returns null.
        return _helper.suspendRequest<LayerDefinition>(
            TypeData.createTypeData(typeInfo = typeInfo<LayerDefinition>()), _extensionFunction0)!!
    }
}
