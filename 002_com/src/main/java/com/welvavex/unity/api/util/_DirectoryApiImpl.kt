/*
 * Implements DirectoryApi on top of a Ktorfit instance. The call builds a request lambda, pairs it
 * with type data for a List of Organisation, and passes both to the shared converter helper, which
 * sends the request and decodes the reply.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.Organisation
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal class _DirectoryApiImpl(
  private val _ktorfit: de.jensklingenberg.ktorfit.Ktorfit,
) : DirectoryApi {
  private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

  override suspend fun getOrganisation(url: String, instance: String): List<Organisation> {
    val _builder: (HttpRequestBuilder) -> Unit = { builder ->
       builder.method = HttpMethod.parse("GET")
       builder.url {
         // The URL is joined with no separators, so url must end with a slash or organizations is
         // glued onto its last segment: url v1/ with instance acme gives baseUrl +
         // v1/organizations?name=acme.
         takeFrom(_ktorfit.baseUrl + url.encodeURLPath() + "organizations?name=" + instance.encodeURLPath())
       }
    }
    val _typeData: TypeData = TypeData.createTypeData(typeInfo = TypeInfo(List::class, typeOf<List<Organisation>>()))
    // The result is forced non-null, so a null from the helper throws NullPointerException here.
    return _helper.suspendRequest<List<Organisation>>(_typeData, _builder)!!
  }
}
