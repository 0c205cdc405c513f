package com.welvavex.unity.api

import com.welvavex.data.sync.unitysync.UnityApiConfiguration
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
import io.ktor.client.plugins.auth.providers.BearerTokens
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
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.peek
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import unnamed.OAuthFlowFactory
import unnamed.defaultTokenStore

/**
 * Both dependencies are optional. Without tokenRepository the authorised clients send no bearer
 * token, and without credentialsService the token-exchange client sends none either.
 */
class UnityApiUtil(
    private val tokenRepository: TokenRepository? = null,
    private val credentialsService: CredentialsServiceInterface? = null
) {

    // Custom JSON parser for ArcGIS responses that ignores unknown fields
    // Used in unityAuthorisedGisKtorClient for validation
    // This prevents parsing failures when ArcGIS returns fields not in our DTOs
    private val unityArcgisJsonParser = Json {
        // This parser is strict apart from unknown keys. Unlike the clients' JSON, it does not
        // accept lenient input.
        ignoreUnknownKeys = true
    }

    /**
     * A new Json instance is built on every access.
     */
    val json: Json
        get() = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            isLenient = true
            allowSpecialFloatingPointValues = true
            allowStructuredMapKeys = true
            prettyPrint = true
            // Array polymorphism puts polymorphic values on the wire as [type, object] arrays
            // rather than with a type field. Changing it changes the format sent and expected.
            useArrayPolymorphism = true
        }

    /**
     * HTTP Client for Unity API endpoints that don't require authentication.
     * A new client is created on every access.
     * 
     * Authentication:
     * - No Authorization header
     * - No automatic token refresh
     * 
     * Installed Plugins:
     * 1. ContentNegotiation: JSON serialization
     * 2. HttpTimeout: 120s request timeout, 30s connect timeout
     * 3. Logging: Filters out URLs with client_id or token parameters
     * 
     * Error Handling:
     * - expectSuccess: true (throws on non-2xx responses)
     * - NotFoundException for 404 responses
     */
    val unauthorisedKtorClient: HttpClient
        get() = HttpClient {
            // JSON content negotiation
            install(ContentNegotiation) {
                json(json)
            }

            // HTTP timeout configuration
            install(HttpTimeout) {
                requestTimeoutMillis = 120_000  // 2 minutes
                connectTimeoutMillis = 30_000   // 30 seconds to establish connection
            }

            // Request/response logging (filters sensitive parameters)
            install(Logging) {
                this.logger = object : Logger {
                    override fun log(message: String) {
                        info(message)
                    }
                }
                this.level = LogLevel.INFO
                // The filter decides whether a call is logged at all. A request whose query
                // contains client_id or token is left out entirely, not just masked.
                filter { httpRequestBuilder ->
                    !httpRequestBuilder.url.parameters.contains("client_id") &&
                    !httpRequestBuilder.url.parameters.contains("token")
                }
            }

            // Enforce HTTP exceptions on non-2xx responses
            expectSuccess = true

            HttpResponseValidator {
                handleResponseExceptionWithRequest { cause, _ ->
                    info("unauthorizedKtorClient exception", cause)
                    // Unlike the authorised clients, a cause other than ClientRequestException is
                    // not rethrown here. The handler just returns, and the original exception
                    // propagates by itself.
                    val clientException = cause as? ClientRequestException ?: return@handleResponseExceptionWithRequest
                    val exceptionResponse = clientException.response
                    
                    // Only 404 gets a dedicated type with the body attached. Any other 4xx
                    // surfaces as the original ClientRequestException.
                    if (exceptionResponse.status == HttpStatusCode.NotFound) {
                        // Extract response body for detailed error message
                        val responseText: String = exceptionResponse.bodyAsText()
                        throw NotFoundException(exceptionResponse, responseText)
                    }
                    // For non-404 errors, rethrow original exception (preserves other HTTP error types)
                    throw cause
                }
            }
        }

    /**
     * Generic HTTP Client factory method for creating configured Ktor clients with bearer authentication.
     * 
     * Purpose:
     * - Provides reusable HTTP client configuration for different content types
     * - Supports custom response validation for specific use cases
     * - Handles automatic Unity token refresh
     * 
     * @param validator Optional suspend function for custom response validation
     * @param acceptContentType Content type to accept (default: Application.Json)
     * @return Configured HttpClient with authentication and error handling
     * 
     * Installed Plugins:
     * 1. HttpTimeout: 100s request, 50s connect, 120s socket timeout
     * 2. Logging: INFO level, logs all requests/responses
     * 3. ContentNegotiation: Custom JSON configuration with flexible content type matching
     * 4. Auth: Bearer token authentication (Unity token, or Unity token with OAuth token for SSO login)
     * 5. HttpResponseValidator: Custom validation + Exception mapping
     * 
     * Flexible Content Type Matching:
     * Accepts any response that matches: "application/...json" (e.g., application/json, application/vnd.api+json)
     */
    private fun createHttpClient(
        validator: (suspend (HttpResponse) -> Unit)? = null,
        acceptContentType: ContentType = ContentType.Application.Json
    ): HttpClient {
        return HttpClient {
            info("Creating HttpClient")
            // HTTP timeout configuration
            install(HttpTimeout) {
                // These timeouts differ from the unauthorised client, which allows 120 s per
                // request and 30 s to connect.
                requestTimeoutMillis = 100_000  // 100 seconds for total request time
                connectTimeoutMillis = 50_000   // 50 seconds to establish connection
                socketTimeoutMillis = 120_000   // 120 seconds for socket operations
            }

            // Request/response logging
            install(Logging) {
                this.logger = object : Logger {
                    override fun log(message: String) {
                        info(message)
                    }
                }
                this.level = LogLevel.INFO
            }

            // JSON content negotiation with flexible content type matching
            install(ContentNegotiation) {
                // The custom matcher decides which response types this converter decodes. Request
                // bodies are still sent as acceptContentType.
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
                        // Accept any JSON variant (e.g., application/json, application/vnd.api+json)
                        override fun contains(contentType: ContentType): Boolean {
                            // For the nested client the pattern carries format=nested, so a plain
                            // "application/json" response fails this match. It is still accepted
                            // by the suffix test below.
                            if (contentType.match(acceptContentType)) return true

                            // Parameters are dropped before the suffix test. For example,
                            // "application/vnd.api+json; charset=utf-8" becomes
                            // "application/vnd.api+json" and is accepted, while "text/json" and
                            // "application/jsonp" are rejected.
                            val value = contentType.withoutParameters().toString()
                            return value.startsWith("application/") && value.endsWith("json")
                        }
                    }
                ) {
                    // Default configuration
                }
            }

            // Bearer authentication with token refresh
            install(Auth) {
                bearer {
                    loadTokens {
                        info("loadTokens")
                        // Both loadTokens and refreshTokens read the same repository, so a refresh
                        // after a 401 only helps if the repository now returns a different token.
                        // There is no real refresh token.
                        val unityToken = if (UnityApiConfiguration.isSSOLogin()) {
                            tokenRepository?.getUnityTokenWithOAuthToken() // For SSO login, use OAuth-style token
                        } else {
                            tokenRepository?.getUnityToken()
                        }
                        // If tokenRepository is null or returns null, no Authorization header is
                        // sent. After a 401, no retry takes place.
                        unityToken?.let { BearerTokens(accessToken = it, refreshToken = "") }
                    }

                    refreshTokens {
                        info("refreshTokens")
                        val unityToken = if (UnityApiConfiguration.isSSOLogin()) {
                            tokenRepository?.getUnityTokenWithOAuthToken() // For SSO login, use OAuth-style token
                        } else {
                            tokenRepository?.getUnityToken()
                        }
                        unityToken?.let { BearerTokens(accessToken = it, refreshToken = "") }
                    }
                }
            }

            // Enforce HTTP exceptions on non-2xx responses
            expectSuccess = true
            
            // The validator is registered only when one is given, so only the ArcGIS client
            // inspects 200 bodies.
            HttpResponseValidator {
                // Apply custom response validation (e.g., check for ArcGIS error codes in 200 responses)
                if (validator != null) {
                    validateResponse(validator)
                }
                
                // Map HTTP status codes to specific exception types for better error handling
                handleResponseExceptionWithRequest { cause, _ ->
                    info("authorizedKtorClient exception", cause)
                    // Ktor raises ClientRequestException only for 4xx statuses. Every other cause,
                    // including redirect and server errors from expectSuccess and I/O failures, is
                    // rethrown unchanged.
                    val clientException = cause as? ClientRequestException ?: throw cause
                    val exceptionResponse = clientException.response // get actual response
                    // The body is read before the status is checked, so every mapped exception
                    // carries the server's text.
                    val responseText: String = exceptionResponse.bodyAsText()

                    when {
                        // 404 and 401 must stay ahead of the 400..499 range; otherwise they would
                        // be reported as ClientRequestResponseException.
                        exceptionResponse.status == HttpStatusCode.NotFound -> {
                            throw NotFoundException(exceptionResponse, responseText)
                        }

                        exceptionResponse.status == HttpStatusCode.Unauthorized -> {
                            throw UnauthorisedException(exceptionResponse, responseText)
                        }

                        exceptionResponse.status.value in 300..399 -> {
                            throw RedirectResponseException(exceptionResponse, responseText)
                        }

                        exceptionResponse.status.value in 400..499 -> {
                            throw ClientRequestResponseException(exceptionResponse, responseText)
                        }

                        exceptionResponse.status.value in 500..599 -> {
                            throw ServerResponseException(exceptionResponse, responseText)
                        }

                        exceptionResponse.status.value >= 600 -> {
                            throw GenericResponseException(exceptionResponse, responseText)
                        }
                    }
                }
            }
        }
    }

    /**
     * HTTP Client for Unity endpoints with standard JSON responses.
     * 
     * Authentication:
     * - Bearer token authentication
     * - Automatically loads the token from tokenRepository
     * - Supports automatic token refresh
     * 
     * Error Handling:
     * - Maps error responses to NotFound, Unauthorised, Redirect, ClientRequest,
     *   Server and Generic response exceptions
     * - expectSuccess = true (throws exceptions on non-2xx responses)
     */
    val authorisedKtorClient: HttpClient by lazy {
        createHttpClient()
    }

    /**
     * HTTP Client for Unity endpoints with nested JSON responses.
     * 
     * Differentiation from Standard Client:
     * - Content Type: "application/json; format=nested"
     * 
     * Authentication:
     * - Uses the token from tokenRepository
     * - Automatic token refresh
     */
    val authorisedNestedKtorClient: HttpClient
        get() = createHttpClient(
            acceptContentType = ContentType.Application.Json.withParameter("format", "nested")
        )

    /**
     * HTTP Client for Unity ArcGIS endpoints with special response validation.
     * 
     * ArcGIS error pattern:
     * - A 200 OK response may carry an error in its body: {"error": {"code": 499, "message": "..."}}
     * - The response body is parsed to detect 499 errors
     * 
     * Custom Validation:
     * 1. Checks if response content type is JSON
     * 2. Reads the whole response body as text (the client keeps it for later consumption)
     * 3. Parses JSON looking for ArcGIS error structure
     * 4. If error.code == 499, throws ClientRequestResponseException
     * 
     * Installed Plugins:
     * 1. HttpResponseValidator: Custom validator to detect ArcGIS errors
     * 2. All plugins from createHttpClient()
     */
    @OptIn(InternalAPI::class)
    val unityAuthorisedGisKtorClient: HttpClient
        get() = createHttpClient(
            validator = { response ->
                // Only validate JSON responses with 200 status
                if (response.status == HttpStatusCode.OK) {
                    val contentType = response.contentType()
                    // This is an exact JSON match, unlike the client's content negotiation. A
                    // vendor type such as application/vnd.api+json skips the ArcGIS check.
                    if (contentType != null && contentType.match(ContentType.Application.Json)) {
                        // Read the whole response body as text
                        // The client keeps the received body, so it stays available for later consumption
                        val responseStr = response.bodyAsText()

                        // Parse and check for ArcGIS error pattern
                        try {
                            val arcGISResponse = unityArcgisJsonParser.decodeFromString<ArcgisResponse>(responseStr)
                            // Only code 499 is turned into an exception. A 200 response carrying
                            // any other ArcGIS error code is passed through as a success.
                            if (arcGISResponse.error.code == 499) {
                                info("validate response 499")
                                throw ClientRequestResponseException(response, "Error returned from Unity ArcGIS request: $responseStr")
                            }
                        } catch (e: Exception) {
                            // The 499 exception is raised inside this try, so this catch must
                            // rethrow it. Otherwise it would be swallowed along with ordinary
                            // parse failures.
                            if (e is ClientRequestResponseException) {
                                throw e
                            } else {
                                // Ignore other parsing errors
                            }
                        }
                    }
                }
            }
        )

    /**
     * HTTP Client for OAuth token exchange and refresh operations.
     * A new client is created on every access.
     * 
     * Authentication:
     * - Bearer token using OAuth access token from token store
     * - Refreshes the token using OAuthFlowInterface before loading it
     * 
     * Differences from Regular Clients:
     * - Uses OAuth token (not Unity token)
     * - Calls checkAndRefreshAccessToken() before loading tokens
     * - Simpler content type handling (no custom matcher)
     */
    val authorisedKtorClientForTokenExchange: HttpClient
        get() = HttpClient {
            // HTTP timeout configuration
            install(HttpTimeout) {
                requestTimeoutMillis = 100_000  // 100 seconds for total request time
                connectTimeoutMillis = 50_000   // 50 seconds to establish connection
                socketTimeoutMillis = 120_000   // 120 seconds for socket operations
            }

            // Request/response logging
            install(Logging) {
                this.logger = object : Logger {
                    override fun log(message: String) {
                        info(message)
                    }
                }
                this.level = LogLevel.INFO
            }

            // JSON content negotiation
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

            // Bearer authentication using OAuth token
            install(Auth) {
                bearer {
                    loadTokens {
                        info("loadTokens")
                        
                        // Refresh OAuth token before loading it
                        OAuthFlowFactory.getOAuthFlowInterface().checkAndRefreshAccessToken()
                        
                        // Load refreshed OAuth token from credentials storage
                        val token = defaultTokenStore(credentialsService = credentialsService ?: return@loadTokens null)
                        token?.accessToken?.let { BearerTokens(accessToken = it, refreshToken = "") }
                    }
                }
            }

            // Enforce HTTP exceptions on non-2xx responses
            expectSuccess = true
            HttpResponseValidator {
                handleResponseExceptionWithRequest { cause, _ ->
                    val clientException = cause as? ClientRequestException ?: return@handleResponseExceptionWithRequest
                    val responseText: String = clientException.response.bodyAsText()

                    when {
                        clientException.response.status == HttpStatusCode.NotFound -> {
                            throw NotFoundException(clientException.response, responseText)
                        }

                        clientException.response.status == HttpStatusCode.Unauthorized -> {
                            throw UnauthorisedException(clientException.response, responseText)
                        }

                        clientException.response.status.value in 300..399 -> {
                            throw RedirectResponseException(clientException.response, responseText)
                        }

                        clientException.response.status.value in 400..499 -> {
                            throw ClientRequestResponseException(clientException.response, responseText)
                        }

                        clientException.response.status.value in 500..599 -> {
                            throw ServerResponseException(clientException.response, responseText)
                        }

                        clientException.response.status.value >= 600 -> {
                            throw GenericResponseException(clientException.response, responseText)
                        }
                    }
                }
            }
        }

    /**
     * Clears the bearer token cached by the BearerAuthProvider of the authorised client.
     * 
     * It does NOT delete tokens from TokenRepository.
     */
    fun clearToken() {
        // singleOrNull returns null when there is no bearer provider or more than one, and then
        // nothing is cleared.
        authorisedKtorClient.authProviders
            .filterIsInstance<BearerAuthProvider>()
            .singleOrNull()?.clearToken()
    }
}
