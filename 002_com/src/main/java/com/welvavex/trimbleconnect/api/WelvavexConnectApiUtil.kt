/*
 * Builds the Ktorfit instance behind WelvavexConnectApi: a platform HTTP client with JSON content
 * negotiation, timeouts, console logging, and default JSON and bearer headers. The base URL
 * defaults to BASE_URL, and callers can pass another, such as BASE_URL_BCF_TOPIC. Each call builds
 * a new client, so settings changed here only affect instances built afterwards.
 */
package com.welvavex.trimbleconnect.api

import de.jensklingenberg.ktorfit.Ktorfit

import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

import unnamed.platformHttpClient

class WelvavexConnectApiUtil {

    companion object {
        /**
         * All three timeouts are in milliseconds: 60 s of socket inactivity, 30 s to connect and
         * 300 s for a whole request.
         */
        const val SOCKET_TIMEOUT = 60_000L
        const val CONNECT_TIMEOUT = 30_000L
        const val REQUEST_TIMEOUT = 300_000L
    }

    fun getKtorfitConfiguration(baseUrl: String = WelvavexConnectApi.BASE_URL): Ktorfit {
        val ktorFit = Ktorfit.Builder().baseUrl(baseUrl).httpClient(
            platformHttpClient {
                install(ContentNegotiation) {
                    json(
                        Json {
                            // Fields left at their default values are omitted from request bodies.
                            // Unknown response keys and non-strict JSON are tolerated instead of
                            // failing deserialization.
                            encodeDefaults = false
                            prettyPrint = false
                            isLenient = true
                            ignoreUnknownKeys = true
                            allowSpecialFloatingPointValues = false
                            allowStructuredMapKeys = true
                            useArrayPolymorphism = false
                        }
                    )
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
                    // INFO logs request and response lines through println, skipping any request
                    // whose query has a client_id or token parameter.
                    level = LogLevel.INFO
                    // Requests carrying credentials in the query are not logged
                    filter { request ->
                        !request.url.parameters.contains("client_id") &&
                            !request.url.parameters.contains("token")
                    }
                }
                defaultRequest {
                    contentType(ContentType.Application.Json)
                    // The token is read inside the default-request block, so a token set on
                    // WelvavexConnectApi after this client is built is still used.
                    header(
                        HttpHeaders.Authorization,
                        "Bearer ${WelvavexConnectApi.ACCESS_TOKEN}"
                    )
                }
                // Non-2xx responses throw instead of being returned, so callers must catch them.
                expectSuccess = true
            }
        ).build()

        return ktorFit
    }
}
