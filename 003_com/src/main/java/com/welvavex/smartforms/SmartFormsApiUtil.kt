package com.welvavex.smartforms

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenHelperInterface
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.util.ClientRequestResponseException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.ContentTypeMatcher
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.KotlinxSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.peek
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import unnamed.platformHttpClient

/**
 * Utility class for setting up and managing HTTP clients in the SmartForms API.
 * This class provides methods to create authorized and unauthorized Ktor clients,
 * handle authentication, and manage JSON serialization/deserialization.
 *
 * @property credentialsService Interface for managing credentials necessary for API authentication.
 * @property tokenHelper Interface for managing tokens required for authorized API requests.
 */
class SmartFormsApiUtil(
    internal val credentialsService: CredentialsServiceInterface? = null,
    internal val tokenHelper: TokenHelperInterface? = null
) {

    /**
     * Unknown keys are ignored, so an ArcGIS body only needs its error field to decode.
     */
    private val unityArcgisJsonParser = Json { ignoreUnknownKeys = true }

    /**
     * Provides a newly configured `Json` serializer/deserializer instance with custom settings
     * for encoding and decoding JSON data.
     */
    val json: Json
        get() = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            isLenient = true
            allowSpecialFloatingPointValues = true
            allowStructuredMapKeys = true
            prettyPrint = true
            useArrayPolymorphism = true
        }

    /**
     * Creates an authorized HTTP client with specific configurations for request handling.
     * The client includes plugins for timeout, logging, content negotiation, authentication,
     * and response validation.
     *
     * @param validator Optional custom validation lambda for the responses.
     * @param acceptContentType The content type the client accepts (default is JSON).
     * @return A configured HTTP client instance.
     */
    private fun createHttpClient(
        validator: (suspend (HttpResponse) -> Unit)? = null,
        acceptContentType: ContentType = ContentType.Application.Json,
    ): HttpClient {
        return platformHttpClient {
            info("Creating HttpClient")
            // A stalled transfer hits the 100 s request limit before the 120 s socket idle limit.
            // Connecting alone may take up to 50 s of that budget.
            install(HttpTimeout) {
                requestTimeoutMillis = 100_000L
                connectTimeoutMillis = 50_000L
                socketTimeoutMillis = 120_000L
            }
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        info(message)
                    }
                }
                level = LogLevel.INFO
            }
            install(ContentNegotiation) {
                register(
                    acceptContentType,
                    KotlinxSerializationConverter(Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        isLenient = true
                        allowSpecialFloatingPointValues = true
                        allowStructuredMapKeys = true
                        prettyPrint = true
                        useArrayPolymorphism = true
                    }),
                    object : ContentTypeMatcher {
                        // With Ktor's ContentType.match, parameters on the pattern must also be on
                        // the response type. So for the nested client only responses carrying
                        // format=nested are decoded by this converter.
                        override fun contains(contentType: ContentType): Boolean =
                            contentType.match(acceptContentType)
                    }
                ) {}
            }
            install(Auth) {
                bearer {
                    // loadTokens supplies the first bearer token. refreshTokens is asked for a new
                    // one when a request is rejected with 401, and the request is then retried.
                    loadTokens { loadTokensFor(this@SmartFormsApiUtil) }
                    refreshTokens { refreshTokensFor(this@SmartFormsApiUtil) }
                }
            }
            // Non-2xx responses throw, and handleResponseExceptionWithRequest below turns them
            // into this client's own exceptions.
            expectSuccess = true
            HttpResponseValidator {
                // The custom validator runs on every response, including 200, before any exception
                // handling.
                validator?.let {
                    validateResponse(it)
                }
                handleResponseExceptionWithRequest(responseExceptionHandler())
            }
        }
    }

    /**
     * Creates an unauthorized HTTP client with similar configurations as the authorized client but without
     * authentication plugins.
     *
     * @param validator Optional custom validation lambda for the responses.
     * @param acceptContentType The content type the client accepts (default is JSON).
     * @return A configured HTTP client instance without authentication.
     */
    private fun createHttpClientWithoutAuth(
        validator: (suspend (HttpResponse) -> Unit)? = null,
        acceptContentType: ContentType = ContentType.Application.Json,
    ): HttpClient {
        return platformHttpClient {
            info("Creating HttpClient")
            install(HttpTimeout) {
                requestTimeoutMillis = 100_000L
                connectTimeoutMillis = 50_000L
                socketTimeoutMillis = 120_000L
            }
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        info(message)
                    }
                }
                level = LogLevel.INFO
            }
            install(ContentNegotiation) {
                register(
                    acceptContentType,
                    KotlinxSerializationConverter(Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        isLenient = true
                        allowSpecialFloatingPointValues = true
                        allowStructuredMapKeys = true
                        prettyPrint = true
                        useArrayPolymorphism = true
                    }),
                    object : ContentTypeMatcher {
                        override fun contains(contentType: ContentType): Boolean =
                            contentType.match(acceptContentType)
                    }
                ) {}
            }
            expectSuccess = true
            HttpResponseValidator {
                validator?.let {
                    validateResponse(it)
                }
                // This client has no Auth plugin, so failures go to a separate handler with no
                // token refresh involved.
                handleResponseExceptionWithRequest(withoutAuthResponseExceptionHandler())
            }
        }
    }

    /**
     * Provides an authorized Ktor HTTP client with standard content type configuration.
     * This client is configured for making requests with bearer token authentication.
     *
     * @return A configured authorized HTTP client.
     */
    fun getAuthorisedKtorClient(): HttpClient = sharedAuthorisedKtorClient

    private val sharedAuthorisedKtorClient: HttpClient by lazy { createHttpClient() }

    /**
     * Provides an unauthorized Ktor HTTP client with standard content type configuration.
     *
     * @return A configured unauthorized HTTP client.
     */
    fun getKtorClientWithoutAuth(): HttpClient = createHttpClientWithoutAuth()

    /**
     * Provides an authorized Ktor HTTP client that accepts JSON with the `format=nested` parameter.
     *
     * @return A configured authorized HTTP client for nested content.
     */
    fun getAuthorisedNestedKtorClient(): HttpClient =
        createHttpClient(acceptContentType = ContentType.Application.Json.withParameter("format", "nested"))

    /**
     * Provides an authorized Ktor HTTP client for making requests to the Unity ArcGIS API.
     * Successful JSON responses are checked for an ArcGIS error with code 499.
     *
     * @return A configured authorized HTTP client for Unity ArcGIS.
     */
    fun getUnityAuthorisedGisKtorClient(): HttpClient =
        createHttpClient({
            if (it.status == HttpStatusCode.OK) {
                val type = it.contentType()
                if (type?.match(ContentType.Application.Json) == true) {
                    // peek reads up to 1024 bytes without consuming them, so the body stays
                    // available for normal deserialization afterwards. A longer JSON body is cut
                    // off here, fails to parse and is let through.
                    val byteString = it.rawContent.peek(1024)
                    val ba = ByteArray(1024)
                    byteString?.copyInto(ba, 0, 0, byteString.size)
                    val peekedStr = ba.decodeToString(0, byteString?.size ?: 0)
                    // Any parse failure means the body is not an ArcGIS error, so it is swallowed
                    // and the response proceeds. Only the 499 exception below is rethrown.
                    try {
                        val arcgisResponse = unityArcgisJsonParser.decodeFromString<ArcgisResponse>(peekedStr)
                        if (arcgisResponse.error.code == 499) {
                            info("validate response 499")
                            throw ClientRequestResponseException(it, "Error returned from Unity ArcGIS request: $peekedStr")
                        }
                    } catch (e: Exception) {
                        if (e is ClientRequestResponseException) {
                            throw e
                        }
                    }
                }
            }
        })

    /**
     * Provides an authorized HTTP client for token exchange.
     * It loads bearer tokens but does not refresh them.
     *
     * @return A configured authorized HTTP client for exchanging tokens.
     */
    fun getAuthorisedKtorClientForTokenExchange(): HttpClient = platformHttpClient {
        install(HttpTimeout) {
            requestTimeoutMillis = 100_000L
            connectTimeoutMillis = 50_000L
            socketTimeoutMillis = 120_000L
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    info(message)
                }
            }
            level = LogLevel.INFO
        }
        install(ContentNegotiation) {
            // json() registers the library's default JSON matcher rather than the
            // parameter-sensitive one used by the other clients.
            json(Json {
                encodeDefaults = true
                ignoreUnknownKeys = true
                isLenient = true
                allowSpecialFloatingPointValues = true
                allowStructuredMapKeys = true
                prettyPrint = true
                useArrayPolymorphism = true
            })
        }
        install(Auth) {
            bearer {
                // No refreshTokens is set, so a 401 from the exchange endpoint surfaces through
                // the handler instead of being retried with new tokens.
                loadTokens { exchangeLoadTokensFor(this@SmartFormsApiUtil) }
            }
        }
        expectSuccess = true
        HttpResponseValidator {
            // Exchange failures use their own handler, separate from the authorised and
            // unauthorised clients.
            handleResponseExceptionWithRequest(exchangeResponseExceptionHandler())
        }
    }

    /**
     * Clears the bearer token of the authorised Ktor client.
     */
    fun clearToken() {
        // getAuthorisedKtorClient returns the one client that callers share, so this clears the
        // token that they use. singleOrNull gives null when there is not exactly one bearer
        // provider, and then nothing is cleared.
        getAuthorisedKtorClient().authProviders.filterIsInstance<BearerAuthProvider>()
            .singleOrNull()?.clearToken()
    }
}
