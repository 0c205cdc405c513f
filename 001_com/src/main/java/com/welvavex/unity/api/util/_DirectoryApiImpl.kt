/*
 * Implements DirectoryApi on a Ktorfit instance. getOrganisation builds a GET request in an
 * HttpRequestBuilder lambda and describes the expected List<Organisation> with TypeData. It then
 * hands both to the shared converter helper, which runs the call, converts the response and throws
 * if that yields null.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.Organisation
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.InternalKtorfitApi
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

@Suppress(names = arrayOf("CAST_NEVER_SUCCEEDS", "IMPLICIT_NOT_NULL", "UNCHECKED_CAST"))
@OptIn(InternalKtorfitApi::class)
internal class _DirectoryApiImpl(
  private val _ktorfit: Ktorfit,
) : DirectoryApi {
    private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(ktorfit = _ktorfit)

    override suspend fun getOrganisation(url: String, instance: String): List<Organisation> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = io.ktor.http.HttpMethod.parse("GET")
            this.url {
                // The parts are joined as plain strings, so baseUrl and url must bring their own
                // trailing slashes; url "v1/" and instance "North Shore" give
                // ...v1/organizations?name=North%20Shore.
                takeFrom(_ktorfit.baseUrl + url.encodeURLPath() +
                        "organizations?name=" + instance.encodeURLPath())
            }
        }

        val _typeData: TypeData = de.jensklingenberg.ktorfit.converter.TypeData.createTypeData(
            typeInfo = typeInfo<List<Organisation>>()
        )

        return _helper.suspendRequest(_typeData, _ext)!!
    }
}
