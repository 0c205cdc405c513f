/*
 * Implements WelvavexConnectApi by describing each call as a Ktor request and handing it to a
 * KtorfitConverterHelper. Each method builds an HttpRequestBuilder lambda with the HTTP method,
 * URL, query parameters and an optional header or body. It then passes that lambda and a typeInfo
 * of its return type to suspendRequest, which runs the request on the shared HttpClient and
 * converts the response to that type.
 */
package com.welvavex.trimbleconnect.api

import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.trimbleconnect.api.models.CreateBCFTopicRequest
import com.welvavex.trimbleconnect.api.models.DocumentReferenceRequest
import com.welvavex.trimbleconnect.api.models.ViewsResponse
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

internal class _WelvavexConnectApiImpl(
  private val _baseUrl: String,
  private val _httpClient: HttpClient,
  private val _helper: KtorfitConverterHelper,
) : WelvavexConnectApi {
  override suspend fun getViews(projectId: String): List<ViewsResponse> {
    val _ext: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("GET")
      url {
        // The relative path is appended to _baseUrl with no separator, so the base must end in a
        // slash; a base ending in "/" yields ".../tc/api/2.0/views".
        takeFrom(_baseUrl + "tc/api/2.0/views")
        if (projectId != null) {
          parameter("projectId", projectId.toString())
        }
      }
    }
    return _helper.suspendRequest(_httpClient, _ext, typeInfo<List<ViewsResponse>>())
  }

  override suspend fun getViewThumbnail(
    viewId: String,
    projectId: String,
    fc: String,
  ): ByteArray {
    val _ext: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("GET")
      url {
        // The view id is sent as the query parameter "id", next to projectId and fc.
        takeFrom(_baseUrl + "tc/api/2.0/files/thumb")
        if (viewId != null) {
          parameter("id", viewId.toString())
        }
        if (projectId != null) {
          parameter("projectId", projectId.toString())
        }
        if (fc != null) {
          parameter("fc", fc.toString())
        }
      }
      headers {
        // Accepting any media type lets the endpoint return whatever it produces, and
        // typeInfo<ByteArray> turns the body into raw bytes.
        append("Accept", "*/*")
      }
    }
    return _helper.suspendRequest(_httpClient, _ext, typeInfo<ByteArray>())
  }

  override suspend fun createTopic(projectId: String, request: CreateBCFTopicRequest):
      ApiResponse<String> {
    val _ext: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("POST")
      url {
        // projectId is encoded for the path so that reserved characters do not split or corrupt
        // the URL segment.
        takeFrom(_baseUrl + "bcf/3.0/projects/" + projectId.toString().encodeURLPath() + "/topics")
      }
      setBody(request)
    }
    return _helper.suspendRequest(_httpClient, _ext, typeInfo<ApiResponse<String>>())
  }

  override suspend fun createDocumentReferenceLinksForTopic(
    projectId: String,
    topicsGuid: String,
    request: DocumentReferenceRequest,
  ): ApiResponse<String> {
    val _ext: HttpRequestBuilder.() -> Unit = {
      method = HttpMethod.parse("POST")
      url {
        // Both ids are encoded separately, giving
        // ".../projects/{projectId}/topics/{topicsGuid}/document_references".
        takeFrom(_baseUrl + "bcf/3.0/projects/" + projectId.toString().encodeURLPath() +
            "/topics/" + topicsGuid.toString().encodeURLPath() + "/document_references")
      }
      setBody(request)
    }
    return _helper.suspendRequest(_httpClient, _ext, typeInfo<ApiResponse<String>>())
  }
}
