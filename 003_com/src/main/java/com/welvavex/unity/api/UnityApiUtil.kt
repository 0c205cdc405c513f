/*
 * Builds Ktor HttpClient instances for Unity services that differ in bearer authentication,
 * timeouts, accepted content type and extra response checks. Every client except
 * authorisedKtorClient is a getter, so each read builds a new client. authorisedKtorClient is lazy
 * and cached, and clearToken acts only on that instance. Authorised clients get tokens from the
 * optional TokenRepository, and loadTokens yields null when it is absent. Every client sets
 * expectSuccess and rethrows ClientRequestException as ClientRequestResponseException, with the
 * response body read as text.
 */
package com.welvavex.unity.api

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.util.ClientRequestResponseException
import com.welvavex.unity.api.util.TokenRepository
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.ContentTypeMatcher
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.KotlinxSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.peek
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

public class UnityApiUtil(
    private val tokenRepository: TokenRepository? = null,
    private val credentialsService: CredentialsServiceInterface? = null,
) {

    /**
     * Because unknown keys are ignored, a full ArcGIS payload can be decoded as ArcgisResponse as
     * long as the fields it declares are present.
     */
    private val unityArcgisJsonParser = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Returns a new Json instance on every read. Only unauthorisedKtorClient uses it.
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
     * Has no Auth plugin, and a new client is built on each access.
     */
    val unauthorisedKtorClient: HttpClient
        get() = HttpClient {
            install(ContentNegotiation) {
                json(json)
            }
            install(HttpTimeout) {
                // 120 s for the whole request and 30 s to connect. No socket timeout is set here.
                requestTimeoutMillis = 120000
                connectTimeoutMillis = 30000
            }
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        info(message)
                    }
                }
                level = LogLevel.INFO
                // Requests carrying a client id or token are not logged
                filter { request ->
                    !request.url.parameters.contains("client_id") && !request.url.parameters.contains("token")
                }
            }
            // Non-2xx responses throw. That is what sends them into
            // handleResponseExceptionWithRequest below.
            expectSuccess = true
            HttpResponseValidator {
                // Only ClientRequestException (4xx) is rewrapped. Any other exception returns from
                // the handler and propagates unchanged. The body is read into cachedResponseText
                // at this point so the text is kept with the exception.
                handleResponseExceptionWithRequest { exception, _ ->
                    val clientException = exception as? ClientRequestException
                        ?: return@handleResponseExceptionWithRequest
                    throw ClientRequestResponseException(
                        response = clientException.response,
                        cachedResponseText = clientException.response.bodyAsText(),
                    )
                }
            }
        }

    /**
     * This Ktor client includes authorisation headers
     */
    val authorisedKtorClient: HttpClient by lazy {
        // Built once on first access and then reused. clearToken depends on this being the same
        // instance.
        createHttpClient()
    }

    /**
     * This Ktor client includes authorisation headers
     */
    val authorisedNestedKtorClient: HttpClient
        get() = createHttpClient(
            acceptContentType = ContentType.Application.Json.withParameter("format", "nested"),
        )

    /**
     * This Ktor client includes authorisation headers
     */
    val unityAuthorisedGisKtorClient: HttpClient
        get() = createHttpClient(
            validator = { response ->
                if (response.status == HttpStatusCode.OK) {
                    // The peek runs only for 200 responses whose content type matches
                    // application/json. Other responses pass through.
                    val type = response.contentType()
                    if (type?.match(ContentType.Application.Json) == true) {
                        // peek copies up to 1024 bytes without consuming the channel, so the body
                        // can still be deserialized normally afterwards.
                        val byteString = response.rawContent.peek(1024)
                        val ba = ByteArray(1024)
                        // Only the bytes actually peeked are copied and decoded
                        val length = byteString?.let { minOf(it.size, ba.size) } ?: 0
                        // Example: a 300-byte body gives length 300 and is copied whole. A
                        // 5000-byte body gives only its first 1024 bytes, which is usually cut-off
                        // JSON.
                        byteString?.copyInto(ba, 0, 0, length)
                        // The peeked bytes are decoded as UTF-8 up to length, and the rest of the
                        // 1024-byte buffer is ignored.
                        val peekedStr = ba.decodeToString(0, length)
                        try {
                            // Cut-off JSON, a body without the expected error fields, or any other
                            // parse failure throws here and is swallowed by the catch below.
                            unityArcgisJsonParser.decodeFromString<ArcgisResponse>(peekedStr)
                                .let { arcgisResponse ->
                                    if (arcgisResponse.error.code == 499) {
                                        // Code 499 is the only error code this validator acts on.
                                        // Other codes let the response through.
                                        info("validate response 499")
                                        // The message includes the peeked text, not the full body.
                                        throw ClientRequestResponseException(
                                            response = response,
                                            cachedResponseText = "Error returned from Unity ArcGIS request: $peekedStr"
                                        )
                                    }
                                }
                        } catch (e: Exception) {
                            // only relevant for Arcgis 499 error, anything else is ignored here
                            if (e is ClientRequestResponseException) {
                                // Only the 499 exception thrown above escapes. Parse errors are
                                // dropped.
                                throw e
                            }
                        }
                    }
                }
            },
        )

    /**
     * This Ktor instance will include authorisation headers with the supplied token
     */
    val authorisedKtorClientForTokenExchange: HttpClient
        get() = HttpClient {
            // Uses the same timeouts as createHttpClient, including a 120 s socket timeout.
            install(HttpTimeout) {
                requestTimeoutMillis = 100000
                connectTimeoutMillis = 50000
                socketTimeoutMillis = 120000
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
                json(
                    Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        isLenient = true
                        allowSpecialFloatingPointValues = true
                        allowStructuredMapKeys = true
                        prettyPrint = true
                        useArrayPolymorphism = true
                    },
                )
            }
            // There is no refreshTokens block, unlike createHttpClient, so this client never asks
            // the repository for new tokens.
            install(Auth) {
                bearer {
                    loadTokens {
                        tokenRepository?.getTokens()
                    }
                }
            }
            // 4xx responses are wrapped the same way as in the other clients.
            expectSuccess = true
            HttpResponseValidator {
                handleResponseExceptionWithRequest { exception, _ ->
                    val clientException = exception as? ClientRequestException
                        ?: return@handleResponseExceptionWithRequest
                    throw ClientRequestResponseException(
                        response = clientException.response,
                        cachedResponseText = clientException.response.bodyAsText(),
                    )
                }
            }
        }

    fun clearToken() {
        // Reading authorisedKtorClient builds it if it does not exist yet. The other authorised
        // clients each have their own providers and are not affected.
        authorisedKtorClient.authProviders
            .filterIsInstance<BearerAuthProvider>()
            .singleOrNull().apply {
                // Applies only when there is exactly one bearer provider. With zero or several,
                // singleOrNull gives null and nothing is cleared. After clearing, the next request
                // calls loadTokens again.
                this?.clearToken()
            }
    }

    /**
     * Shared builder for the authorised clients. validator adds an extra check on each response,
     * and acceptContentType chooses which responses get JSON conversion.
     */
    private fun createHttpClient(
        validator: (suspend (HttpResponse) -> Unit)? = null,
        acceptContentType: ContentType = ContentType.Application.Json,
    ) = HttpClient {
        // Logged each time a client is built by this function.
        info("Creating HttpClient")
        install(HttpTimeout) {
            requestTimeoutMillis = 100000
            connectTimeoutMillis = 50000
            socketTimeoutMillis = 120000
        }
        install(Logging) {
            /**
             * Alter the debug level here if you want to debug a request
             */
            logger = object : Logger {
                override fun log(message: String) {
                    info(message)
                }
            }
            level = LogLevel.INFO
        }
        install(ContentNegotiation) {
            // The converter is registered only for acceptContentType. The matcher treats
            // acceptContentType as the pattern, so for the nested variant a response must also
            // carry format=nested to be converted.
            register(
                contentType = acceptContentType,
                converter = KotlinxSerializationConverter(
                    Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        isLenient = true
                        allowSpecialFloatingPointValues = true
                        allowStructuredMapKeys = true
                        prettyPrint = true
                        useArrayPolymorphism = true
                    },
                ),
                contentTypeMatcher = object : ContentTypeMatcher {
                    override fun contains(contentType: ContentType): Boolean =
                        contentType.match(acceptContentType)
                },
            ) {
            }
        }
        // Bearer tokens come from tokenRepository. On a 401, refreshTokens asks the repository for
        // a new pair. If tokenRepository is null, both steps yield null.
        install(Auth) {
            bearer {
                loadTokens {
                    tokenRepository?.getTokens()
                }
                refreshTokens {
                    tokenRepository?.refreshTokens()
                }
            }
        }
        expectSuccess = true
        HttpResponseValidator {
            // The custom validator is added only when one is supplied. It runs on each response
            // alongside the exception handler below.
            validator?.let {
                validateResponse(it)
            }
            // Same 4xx wrapping as the other clients, so callers catch one exception type
            // whichever client they use.
            handleResponseExceptionWithRequest { exception, _ ->
                val clientException = exception as? ClientRequestException
                    ?: return@handleResponseExceptionWithRequest
                throw ClientRequestResponseException(
                    response = clientException.response,
                    cachedResponseText = clientException.response.bodyAsText(),
                )
            }
        }
    }
}
