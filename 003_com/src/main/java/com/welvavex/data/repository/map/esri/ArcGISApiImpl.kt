package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import unnamed.platformHttpClient

class ArcGISApiImpl(private val configuration: ApiConfiguration) : ArcGISApiInterface {
  /**
   * The KtorfitConfiguration structure provides updated information from the configuration structure
   */
  private val ktorfitConfiguration: Ktorfit
    get() {
      return Ktorfit.Builder().apply {
        baseUrl(configuration.baseUrl)
        // client is set in the constructor before any lazy API below reads this getter. Each read
        // builds a new Ktorfit, but every one shares this client.
        httpClient(this@ArcGISApiImpl.client)
      }.build()
    }

  /**
   * HTTP client shared by all Ktorfit APIs, configured with JSON, logging, timeouts and a JSON content type
   */
  @OptIn(ExperimentalSerializationApi::class)
  private val client = platformHttpClient {
    install(ContentNegotiation) {
      json(
        Json {
          // Nullable properties missing from the JSON decode as null.
          explicitNulls = false
          isLenient = true
          // Extra fields in service responses are skipped instead of failing decoding.
          ignoreUnknownKeys = true
        }
      )
    }
    install(Logging) {
      logger = object : Logger {
        // Masks the value up to the next & or whitespace, e.g. "?token=abc&f=json" logs as
        // "?token=***&f=json".
        override fun log(message: String) {
          // Keep access tokens out of the log output
          println(message.replace(Regex("token=[^&\\s]*"), "token=***"))
        }
      }
      level = LogLevel.INFO
    }
    install(HttpTimeout) {
      // 120_000 ms is two minutes, for both the whole request and socket inactivity.
      requestTimeoutMillis = 120_000L
      socketTimeoutMillis = 120_000L
    }
    defaultRequest {
      contentType(ContentType.Application.Json)
    }
  }

  /**
   * The webmap API provides REST endpoints for working with web map information.
   */
  override val webmap: WebmapApi by lazy { ktorfitConfiguration.createWebmapApi() }

  /**
   * The arcgisRestApi API provides REST endpoints for working with layer information.
   */
  override val arcgisRestApi: ArcgisRestApi by lazy { ktorfitConfiguration.createArcgisRestApi() }
}
