/*
 * Builds a Ktorfit instance on a platform HTTP client that reads JSON leniently, applies fixed
 * timeouts, prints request logs to standard output and adds a JSON content type and bearer token
 * to each request. The client is configured once per call, so later calls create separate clients.
 */
package com.welvavex.trimbleconnect.api

import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import unnamed.platformHttpClient

class WelvavexConnectApiUtil {
    companion object {
        const val REQUEST_TIMEOUT = 5 * 60 * 1000L // 5 minute
        const val CONNECT_TIMEOUT = 30 * 1000L // 30 seconds
        const val SOCKET_TIMEOUT = 60 * 1000L // 60 seconds
    }

    fun getKtorfitConfiguration(
        baseUrl: String = "https://app.connect.welvavex.com/"
    ): Ktorfit {
        return Ktorfit.Builder().baseUrl(baseUrl).httpClient(platformHttpClient {
            install(ContentNegotiation) {
                json(Json {
                    prettyPrint = false
                    // Unknown keys let responses that carry extra fields still decode into
                    // narrower models.
                    ignoreUnknownKeys = true
                    allowStructuredMapKeys = true
                    allowSpecialFloatingPointValues = false
                    isLenient = true
                    // Properties equal to their default values are left out of encoded request
                    // bodies.
                    encodeDefaults = false
                    useArrayPolymorphism = false
                })
            }

            install(HttpTimeout) {
                requestTimeoutMillis = REQUEST_TIMEOUT
                connectTimeoutMillis = CONNECT_TIMEOUT
                socketTimeoutMillis = SOCKET_TIMEOUT
            }

            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        println(message)
                    }
                }
                // INFO logs request and response summary lines, not headers or bodies.
                level = LogLevel.INFO
                // Skip logging of requests that carry credentials in the query
                filter { request ->
                    !request.url.parameters.contains("client_id") && !request.url.parameters.contains("token")
                }
            }

            defaultRequest {
                contentType(ContentType.Application.Json)
                // This block runs for each request, so the token is read when a request is built,
                // not when the client is built.
                header(HttpHeaders.Authorization, "Bearer ${WelvavexConnectApi.ACCESS_TOKEN}")
            }

            // Responses with non-2xx status throw instead of returning normally.
            expectSuccess = true
        }).build()
    }
}
