// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.services):
// the transport every service shares. A call posts its request as JSON in the form field "data"
// (with the session token in "token") to <baseUrl>services/<area>/<service>/<method> over Ktor and
// reads the JSON envelope the server answers with.
package com.welvavex.kmp.pelnetix.api.services

import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.PelnetixJson
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.parameters
import kotlinx.serialization.serializer

abstract class BaseApi(
    val apiConfiguration: ApiConfiguration,
    val httpClient: HttpClient,
    val tokenProvider: suspend () -> String?,
    private val servicePath: String,
) {
    fun endpoint(method: String): String =
        apiConfiguration.baseUrl.trimEnd('/') + "/services/" + servicePath + "/" + method

    @PublishedApi
    internal suspend fun send(method: String, data: String, authorization: String? = null): String {
        val token = tokenProvider()
        return httpClient.submitForm(
            url = endpoint(method),
            formParameters = parameters {
                append("data", data)
                if (!token.isNullOrEmpty()) append("token", token)
            },
        ) {
            if (authorization != null) headers.append("Authorization", authorization)
        }.bodyAsText()
    }

    /** Posts [request] to [method] and reads the envelope with its value. */
    suspend inline fun <reified Req, reified T> call(method: String, request: Req): ApiResponse<T> =
        PelnetixJson.decodeFromString(
            serializer<ApiResponse<T>>(),
            send(method, PelnetixJson.encodeToString(serializer<Req>(), request)),
        )

    /** Posts an empty request to [method]. */
    suspend inline fun <reified T> call(method: String): ApiResponse<T> =
        PelnetixJson.decodeFromString(serializer<ApiResponse<T>>(), send(method, "{}"))

    /** Posts [request] to [method] and reads the envelope alone. */
    suspend inline fun <reified Req> callBase(method: String, request: Req): BaseApiResponse =
        PelnetixJson.decodeFromString(
            BaseApiResponse.serializer(),
            send(method, PelnetixJson.encodeToString(serializer<Req>(), request)),
        )

    /** Posts a multipart form (its "data", "token" and "file" parts are built by the caller). */
    suspend inline fun <reified T> upload(method: String, form: MultiPartFormDataContent): ApiResponse<T> =
        PelnetixJson.decodeFromString(
            serializer<ApiResponse<T>>(),
            httpClient.post(endpoint(method)) { setBody(form) }.bodyAsText(),
        )

    /** Prepares a download of the file that [method] answers with for the JSON [data]. */
    suspend fun download(method: String, data: String): HttpStatement {
        val token = tokenProvider()
        return httpClient.prepareRequest {
            url(endpoint(method))
            this.method = HttpMethod.Post
            setBody(FormDataContent(parameters {
                append("data", data)
                if (!token.isNullOrEmpty()) append("token", token)
            }))
        }
    }
}
