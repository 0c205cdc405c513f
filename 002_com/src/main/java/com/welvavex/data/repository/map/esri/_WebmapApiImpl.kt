/*
 * Fetches a web map's data and its item properties with GET requests built on the Ktorfit base
 * URL, turning each response into a Webmap or ItemProperties. Each method builds a request-builder
 * lambda that fixes the method and URL, then derives type data from the target type. It passes
 * both to the shared converter helper, which sends the request and converts the body.
 */
package com.welvavex.data.repository.map.esri

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

@StabilityInferred(parameters = 0)
public class _WebmapApiImpl(private val _ktorfit: Ktorfit) : WebmapApi {
    private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

    override suspend fun getWebmapData(webmapId: String, token: String): Webmap {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // The encoded id goes straight after baseUrl with no separator, so baseUrl must
                // end in a slash: base ".../items/" with id "abc" gives
                // ".../items/abc/data?f=json&token=...".
                takeFrom(_ktorfit.baseUrl + "${"$webmapId".encodeURLPath()}/data?f=json&token=${"$token".encodeURLPath()}")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(typeInfo = typeInfo<Webmap>())
        // The non-null assertion throws NullPointerException if the helper yields null.
        return _helper.suspendRequest<Webmap>(_typeData, _ext)!!
    }

    override suspend fun getItemProperties(webmapId: String): ItemProperties {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // This is the same URL form without the data segment or token.
                takeFrom(_ktorfit.baseUrl + "${"$webmapId".encodeURLPath()}?f=json")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(typeInfo = typeInfo<ItemProperties>())
        return _helper.suspendRequest<ItemProperties>(_typeData, _ext)!!
    }
}
