/*
 * Builds the webmap API service on one Ktor client with lenient JSON decoding, token-masked
 * logging and two-minute timeouts. The client is created with the instance. The Ktorfit instance
 * is built against the configured base URL only when webmap is first read, and the lazy delegate
 * keeps that one service for later calls.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import unnamed.platformHttpClient

class WebmapApiImpl (private val configuration: ApiConfiguration): WebmapApiInterface {
    private val client: HttpClient = platformHttpClient {
        install(ContentNegotiation) {
            json(
                Json {
                    explicitNulls = false
                    isLenient = true
                    ignoreUnknownKeys = true
                }
            )
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    // Masks the value of any token query parameter before printing, so
                    // ?token=abc&f=json is logged as ?token=***&f=json.
                    println(message.replace(Regex("([?&]token=)[^&\\s]*"), "\$1***"))
                }
            }
            level = LogLevel.INFO
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000L
            socketTimeoutMillis = 120_000L
        }

        defaultRequest {
            contentType(ContentType.Application.Json)
        }
    }

    /**
     * This is a getter, so each read builds a new Ktorfit; webmap reads it only once.
     */
    private val ktorfitConfiguration: Ktorfit
        get() = Ktorfit.Builder()
            .baseUrl(configuration.baseUrl)
            .httpClient(client)
            .build()


    override val webmap: WebmapApi by lazy { ktorfitConfiguration.createWebmapApi() }
}
