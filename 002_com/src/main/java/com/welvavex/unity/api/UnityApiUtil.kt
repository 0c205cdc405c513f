/*
 * Builds the Ktor HTTP clients the app uses to call its backend, each with JSON content
 * negotiation, request logging, timeouts and expectSuccess turned on. The authorised variants
 * attach bearer tokens taken from the optional TokenRepository, and the token-exchange client
 * takes them from the optional CredentialsServiceInterface. When either is absent, requests go out
 * without an Authorization header. Their response validators turn 4xx ClientRequestExceptions into
 * the app's own exception types. Only authorisedKtorClient is built once and cached, and
 * clearToken acts on that client alone; every other client getter builds a fresh HttpClient on
 * each read.
 */
package com.welvavex.unity.api

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.util.ClientRequestResponseException
import com.welvavex.unity.api.util.GenericResponseException
import com.welvavex.unity.api.util.NotFoundException
import com.welvavex.unity.api.util.RedirectResponseException
import com.welvavex.unity.api.util.ServerResponseException
import com.welvavex.unity.api.util.TokenRepository
import com.welvavex.unity.api.util.UnauthorisedException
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
import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class UnityApiUtil(
    private val tokenRepository: TokenRepository? = null,
    private val credentialsService: CredentialsServiceInterface? = null
) {
    /**
     * Used only by the GIS validator to read an ArcGIS error envelope; unknown keys are ignored so
     * the rest of the payload doesn't break decoding.
     */
    private val unityArcgisJsonParser = Json {
        ignoreUnknownKeys = true
    }

    /**
     * A new Json instance is built on every read, so callers comparing instances or mutating one
     * won't affect others.
     */
    val json: Json
        get() {
            return Json {
                encodeDefaults = true
                ignoreUnknownKeys = true
                isLenient = true
                allowSpecialFloatingPointValues = true
                allowStructuredMapKeys = true
                prettyPrint = true
                useArrayPolymorphism = true
            }
        }

    val unauthorisedKtorClient: HttpClient
        get() {
            // Builds a new client on every access, with no Auth plugin, so no bearer token is ever
            // sent.
            return HttpClient {
                install(ContentNegotiation) {
                    json(this@UnityApiUtil.json)
                }
                install(HttpTimeout) {
                    requestTimeoutMillis = 120_000
                    connectTimeoutMillis = 30_000
                }
                install(Logging) {
                    logger = object : Logger {
                        override fun log(message: String) {
                            info(message)
                        }
                    }
                    level = LogLevel.INFO
                    // A request is logged only when its URL query has neither a client_id nor a
                    // token parameter, which keeps those values out of the log.
                    filter { request ->
                        !request.url.parameters.contains("client_id") && !request.url.parameters.contains("token")
                    }
                }
                // With expectSuccess, non-2xx responses throw, which is what routes them into the
                // handler below.
                expectSuccess = true

                HttpResponseValidator {
                    handleResponseExceptionWithRequest { cause, _ ->
                        info("unauthorizedKtorClient exception", cause)

                        // Only ClientRequestException (the 4xx case) is remapped; returning from
                        // the handler lets the original cause propagate unchanged.
                        val exceptionResponse =
                            (cause as? ClientRequestException)?.response ?: return@handleResponseExceptionWithRequest

                        // A 404 becomes NotFoundException carrying the body text; every other 4xx
                        // is rethrown as the original Ktor exception.
                        when (exceptionResponse.status) {
                            HttpStatusCode.NotFound -> {
                                val exceptionResponseText = exceptionResponse.bodyAsText()
                                throw NotFoundException(exceptionResponse, exceptionResponseText)
                            }

                            else -> throw cause
                        }
                    }
                }
            }
        }

    /**
     * Shared builder for the authorised clients. The caller picks the content type sent and
     * accepted and may add a success-path validator. Each call returns a new client with its own
     * token cache.
     */
    private fun createHttpClient(
        responseValidator: (suspend (response: HttpResponse) -> Unit)? = null,
        registerAcceptContentType: ContentType = ContentType.Application.Json
    ): HttpClient = HttpClient {
        info("Creating HttpClient")

        install(HttpTimeout) {
            requestTimeoutMillis = 100_000
            connectTimeoutMillis = 50_000
            socketTimeoutMillis = 120_000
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
                registerAcceptContentType,
                KotlinxSerializationConverter(Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                    isLenient = true
                    allowSpecialFloatingPointValues = true
                    allowStructuredMapKeys = true
                    prettyPrint = true
                    useArrayPolymorphism = true
                }),
                matcher = object : ContentTypeMatcher {
                    override fun contains(contentType: ContentType): Boolean =
                        contentType.match(registerAcceptContentType.withoutParameters())
                },
            ) {}
        }
        install(Auth) {
            bearer {
                // A null result from loadTokens means requests carry no bearer header;
                // refreshTokens is consulted when a 401 arrives and decides whether the request is
                // retried.
                loadTokens {
                    tokenRepository?.getBearerTokens()
                }
                refreshTokens {
                    tokenRepository?.refreshBearerTokens()
                }
            }
        }

        expectSuccess = true

        HttpResponseValidator {
            // The extra validator is registered only when one is supplied; it runs on responses
            // before the exception mapping below.
            responseValidator?.let(::validateResponse)

            handleResponseExceptionWithRequest { cause, _ ->
                info("authorizedKtorClient exception", cause)

                val exceptionResponse =
                    (cause as? ClientRequestException)?.response ?: throw cause
                // The body is read here once and handed to whichever exception is thrown.
                val exceptionResponseText = exceptionResponse.bodyAsText()

                // 404 and 401 are checked before the numeric ranges so they get their specific
                // types; for example 403 falls through to the 400..499 branch and becomes
                // ClientRequestResponseException.
                when (exceptionResponse.status) {
                    HttpStatusCode.NotFound -> throw NotFoundException(exceptionResponse, exceptionResponseText)
                    HttpStatusCode.Unauthorized -> throw UnauthorisedException(exceptionResponse, exceptionResponseText)
                }

                val statusCode = exceptionResponse.status.value
                when (statusCode) {
                    in 300..399 -> throw RedirectResponseException(exceptionResponse, exceptionResponseText)
                    in 400..499 -> throw ClientRequestResponseException(exceptionResponse, exceptionResponseText)
                    in 500..599 -> throw ServerResponseException(exceptionResponse, exceptionResponseText)
                    else -> if (statusCode >= 600) throw GenericResponseException(exceptionResponse, exceptionResponseText)
                }
            }
        }
    }

    /**
     * This builds the client once, on first access, with the default JSON content type.
     */
    val authorisedKtorClient: HttpClient by lazy {
        // Being cached, this instance keeps its loaded bearer tokens between requests until
        // clearToken discards them.
        createHttpClient()
    }

    /**
     * Requests ask for application/json with format=nested; a new client, with an empty token
     * cache, is built on each read.
     */
    val authorisedNestedKtorClient: HttpClient
        get() = createHttpClient(
            registerAcceptContentType = ContentType.Application.Json.withParameter("format", "nested")
        )

    /**
     * Adds a check for ArcGIS responses that report an error inside an HTTP 200 body; built anew
     * on each read.
     */
    val unityAuthorisedGisKtorClient: HttpClient
        get() = createHttpClient(
            responseValidator = {
                when (it.status) {
                    HttpStatusCode.OK -> {
                        // Only 200 responses labelled JSON are inspected; every other status or
                        // content type passes through untouched.
                        if (it.contentType()?.match(ContentType.Application.Json) == true) {

                            // Peek at the start of the body without consuming it
                            val byteString: ByteString? = it.rawContent.peek(1024)
                            // At most 1024 bytes are peeked, so a longer body is decoded from a
                            // truncated prefix. A truncated prefix usually fails to parse and then
                            // passes silently, so only short error envelopes are detected.
                            val byteArr = ByteArray(1024)
                            byteString?.copyInto(byteArr, 0, 0, byteString.size)
                            // If peek returns null, zero bytes are decoded, parsing fails and the
                            // response is let through.
                            val exceptionResponseText = byteArr.decodeToString(0, byteString?.size ?: 0)
                            try {
                                val arcgisResponse = unityArcgisJsonParser.decodeFromString<ArcgisResponse>(exceptionResponseText)

                                // Only an error code of 499 rejects the response; for example a
                                // body whose error.code is 498 parses and passes.
                                if (arcgisResponse.error.code == 499) {
                                    info("validate response 499")
                                    throw ClientRequestResponseException(
                                        it, "Error returned from Unity ArcGIS request: $exceptionResponseText"
                                    )
                                }
                            } catch (cause: Exception) {
                                // Any failure other than the rejection just thrown, such as
                                // malformed or truncated JSON, is swallowed so the response still
                                // reaches the caller.
                                if (cause is ClientRequestResponseException) {
                                    throw cause
                                }
                            }
                        }
                    }
                }
            }
        )

    val authorisedKtorClientForTokenExchange: HttpClient
        get() {
            // Built anew on each read, with tokens taken from credentialsService rather than
            // tokenRepository and no refreshTokens block.
            val httpClient = HttpClient{
                install(HttpTimeout) {
                    requestTimeoutMillis = 100_000
                    connectTimeoutMillis = 50_000
                    socketTimeoutMillis = 120_000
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
                        loadTokens {
                            credentialsService?.getBearerTokens()
                        }
                    }
                }

                expectSuccess = true

                HttpResponseValidator {
                    handleResponseExceptionWithRequest { cause, _ ->

                        val exceptionResponse =
                            (cause as? ClientRequestException)?.response ?: return@handleResponseExceptionWithRequest
                        val exceptionResponseText = exceptionResponse.bodyAsText()

                        when (exceptionResponse.status) {
                            HttpStatusCode.NotFound -> throw NotFoundException(exceptionResponse, exceptionResponseText)
                            HttpStatusCode.Unauthorized -> throw UnauthorisedException(
                                exceptionResponse, exceptionResponseText
                            )
                        }

                        val statusCode = exceptionResponse.status.value
                        when (statusCode) {
                            in 300..399 -> throw RedirectResponseException(exceptionResponse, exceptionResponseText)
                            in 400..499 -> throw ClientRequestResponseException(exceptionResponse, exceptionResponseText)
                            in 500..599 -> throw ServerResponseException(exceptionResponse, exceptionResponseText)
                            else -> if (statusCode >= 600) throw GenericResponseException(exceptionResponse, exceptionResponseText)
                        }
                    }
                }
            }
            return httpClient
        }

    /**
     * Reading authorisedKtorClient here builds the cached client if it doesn't exist yet. Clearing
     * its bearer provider's token cache makes the next request call loadTokens again. If the
     * client has no BearerAuthProvider, or more than one, nothing is cleared.
     */
    fun clearToken() {
        authorisedKtorClient.authProviders
            .filterIsInstance<BearerAuthProvider>()
            .singleOrNull()?.clearToken()
    }
}
