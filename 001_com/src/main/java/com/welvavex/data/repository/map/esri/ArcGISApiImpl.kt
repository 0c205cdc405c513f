/*
 * Builds the Ktorfit clients for the two ArcGIS APIs on one shared HTTP client. That client
 * decodes JSON leniently, logs with query strings removed, waits up to 120 seconds and sends JSON
 * by default.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import com.welvavex.kmp.util.info
import unnamed.platformHttpClient

class ArcGISApiImpl(
    private val configuration: ApiConfiguration,
) : ArcGISApiInterface {
    /**
     * Lazy, so client is initialized before this first runs; read eagerly, it would come before
     * client's initializer.
     */
    override val webmap: WebmapApi by lazy { createWebmapApi(getKtorfitConfiguration()) }
    override val arcgisRestApi: ArcgisRestApi by lazy { createArcgisRestApi(getKtorfitConfiguration()) }

    private fun getKtorfitConfiguration(): Ktorfit {
        return Ktorfit
            .Builder()
            .apply {
                baseUrl(configuration.baseUrl)
                httpClient(client)
            }.build()
    }

    private val client: HttpClient =
        platformHttpClient {
            install(ContentNegotiation) {
                json(
                    Json {
                        // Missing or unknown response fields do not fail decoding.
                        explicitNulls = false
                        isLenient = true
                        ignoreUnknownKeys = true
                    },
                )
            }

            install(Logging) {
                logger =
                    object : Logger {
                        override fun log(message: String) {
                            // Cuts everything after a question mark up to whitespace, so "GET
                            // /layer?token=abc&f=json" logs as "GET /layer?" and the token stays
                            // out of logs.
                            info(message.replace(Regex("\\?\\S*"), "?"))
                        }
                    }
                // Logs request and response lines, not bodies or URL query strings, through info.
                level = LogLevel.INFO
            }

            install(HttpTimeout) {
                // Both the whole request and the gap between socket reads may take up to two
                // minutes.
                requestTimeoutMillis = 120_000L
                socketTimeoutMillis = 120_000L
            }

            defaultRequest {
                contentType(ContentType.Application.Json)
            }
        }
}
