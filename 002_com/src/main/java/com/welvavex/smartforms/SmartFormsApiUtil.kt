/*
 * Builds the Ktor HTTP clients for the smart-forms calls, each on the platform client with the
 * same timeouts, info-level logging and JSON content negotiation. Most of the clients send a
 * bearer token read from tokenHelper. ktorClientWithoutAuth sends none, and
 * authorisedKtorClientForTokenExchange refreshes through the OAuth flow, then reads the access
 * token from the credentials service's token store. Every client sets expectSuccess, so a
 * non-success response raises an exception that the response handler turns into the project's own
 * exception types, carrying the response and its body text. Only authorisedKtorClient is kept;
 * every other client property builds a new client on each read.
 */
package com.welvavex.smartforms

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenHelperInterface
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.ArcgisResponse
import com.welvavex.unity.api.util.ClientRequestResponseException
import com.welvavex.unity.api.util.GenericResponseException
import com.welvavex.unity.api.util.NotFoundException
import com.welvavex.unity.api.util.RedirectResponseException
import com.welvavex.unity.api.util.ServerResponseException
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
import kotlinx.serialization.json.Json
import unnamed.OAuthFlowFactory
import unnamed.defaultTokenStore
import unnamed.platformHttpClient

/**
 * Both dependencies are optional: with no tokenHelper the bearer clients load no token, and with
 * no credentialsService the token-exchange client loads none.
 */
class SmartFormsApiUtil(
    internal val credentialsService: CredentialsServiceInterface? = null,
    internal val tokenHelper: TokenHelperInterface? = null,
) {

    /**
     * Used only by the GIS validator, and ignoreUnknownKeys lets it read the error object out of a
     * payload with fields that ArcgisResponse does not declare.
     */
    private val unityArcgisJsonParser = Json {
        this.ignoreUnknownKeys = true
    }

    /**
     * Builds a bearer-authenticated client. validator, when given, checks each response. format is
     * the content type registered for serialization, and its matcher also accepts other JSON
     * content types.
     */
    private fun createHttpClient(
        validator: (suspend (HttpResponse) -> Unit)? = null,
        format: ContentType = ContentType.Application.Json

    ): HttpClient = platformHttpClient {
        info("Creating HttpClient")
        // Values are in milliseconds: 100 s for the whole request, 50 s to connect and 120 s of
        // socket inactivity, the same in all three builders.
        install(HttpTimeout) {
            requestTimeoutMillis = 100000
            connectTimeoutMillis = 50000
            socketTimeoutMillis = 120000
        }
        install(Logging) {
            logger = object: Logger {
                override fun log(message: String) {
                    info(message)
                }
            }
            level = LogLevel.INFO
        }
        install(ContentNegotiation) {
            register(
                format,
                KotlinxSerializationConverter(json),
                object : ContentTypeMatcher {
                    // For example, application/problem+json; charset=utf-8 loses its parameter to
                    // become application/problem+json, which starts with application/ and ends
                    // with json, so it is accepted even when it does not match format.
                    override fun contains(contentType: ContentType): Boolean {
                        // Match exact content type or any application/*json content type (e.g., application/json, application/problem+json)
                        return contentType.match(format) ||
                                contentType.withoutParameters().toString().let {
                                    it.startsWith("application/") && it.endsWith("json")
                                }
                    }
                }
            ) {}
        }
        install(Auth) {
            bearer {
                // Runs when the client first needs a token; with no tokenHelper, or a null token
                // from it, no tokens are loaded and requests go out without a bearer header.
                loadTokens {
                    info("loadTokens")
                    tokenHelper?.getMaintainToken()?.let { tknToMaintain ->
                        BearerTokens(tknToMaintain, "")
                    }
                }
                // On a 401 challenge the token is read from tokenHelper again in the same way, so
                // a retry only helps if tokenHelper now returns a different token.
                refreshTokens {
                    info("refreshTokens")

                    tokenHelper?.getMaintainToken()?.let { tknToMaintain ->
                        BearerTokens(tknToMaintain, "")
                    }
                }
            }
        }

        // Makes non-2xx responses throw, which is what routes failures into
        // handleResponseExceptionWithRequest below.
        expectSuccess = true
        HttpResponseValidator {
            // A supplied validator rejects a response by throwing, as the GIS client does for a
            // 200 whose body holds an error.
            validator?.let { validateResponse(it) }
            handleResponseExceptionWithRequest { exception, _ ->
                info("authorizedKtorClient exception", exception)
                // Exceptions that are not ClientRequestException, such as timeouts, are rethrown
                // unchanged.
                val clientException = exception as? ClientRequestException ?: throw exception
                val exceptionResponse = clientException.response
                // The body is read here so that each mapped exception carries the server's message
                // along with the response.
                val responseText = exceptionResponse.bodyAsText()
                // 404 and 401 get their own types, and any other status is mapped by range; for
                // example, 403 becomes ClientRequestResponseException and 503 becomes
                // ServerResponseException.
                when (exceptionResponse.status) {
                    HttpStatusCode.NotFound -> throw NotFoundException(exceptionResponse, responseText)
                    HttpStatusCode.Unauthorized -> throw UnauthorisedException(exceptionResponse, responseText)
                    else -> when (val statusCode = exceptionResponse.status.value) {
                        in 300..399 -> throw RedirectResponseException(exceptionResponse, responseText)
                        in 400..499 -> throw ClientRequestResponseException(exceptionResponse, responseText)
                        in 500..599 -> throw ServerResponseException(exceptionResponse, responseText)
                        else -> if (statusCode >= 600) throw GenericResponseException(exceptionResponse, responseText)
                    }
                }
            }
        }
    }

    /**
     * Same setup as createHttpClient but without the Auth plugin, so requests carry no bearer
     * token and a 401 is never retried.
     */
    private fun createHttpClientWithoutAuth(
        validator: (suspend (HttpResponse) -> Unit)? = null,
        format: ContentType = ContentType.Application.Json

    ): HttpClient = platformHttpClient {
        info("Creating HttpClient")
        install(HttpTimeout) {
            requestTimeoutMillis = 100000
            connectTimeoutMillis = 50000
            socketTimeoutMillis = 120000
        }
        install(Logging) {
            logger = object: Logger {
                override fun log(message: String) {
                    info(message)
                }
            }
            level = LogLevel.INFO
        }
        install(ContentNegotiation) {
            register(
                format,
                KotlinxSerializationConverter(json),
                object : ContentTypeMatcher {
                    override fun contains(contentType: ContentType): Boolean {
                        // Match exact content type or any application/*json content type (e.g., application/json, application/problem+json)
                        return contentType.match(format) ||
                                contentType.withoutParameters().toString().let {
                                    it.startsWith("application/") && it.endsWith("json")
                                }
                    }
                }
            ) {}
        }

        // The error mapping below matches the authenticated builder, so callers catch the same
        // exception types from either client.
        expectSuccess = true
        HttpResponseValidator {
            validator?.let { validateResponse(it) }
            handleResponseExceptionWithRequest { exception, _ ->
                info("authorizedKtorClient exception", exception)
                val clientException = exception as? ClientRequestException ?: throw exception
                val exceptionResponse = clientException.response
                val responseText = exceptionResponse.bodyAsText()
                when (exceptionResponse.status) {
                    HttpStatusCode.NotFound -> throw NotFoundException(exceptionResponse, responseText)
                    HttpStatusCode.Unauthorized -> throw UnauthorisedException(exceptionResponse, responseText)
                    else -> when (val statusCode = exceptionResponse.status.value) {
                        in 300..399 -> throw RedirectResponseException(exceptionResponse, responseText)
                        in 400..499 -> throw ClientRequestResponseException(exceptionResponse, responseText)
                        in 500..599 -> throw ServerResponseException(exceptionResponse, responseText)
                        else -> if (statusCode >= 600) throw GenericResponseException(exceptionResponse, responseText)
                    }
                }
            }
        }
    }
    /**
     * Reading authorisedKtorClient here builds it if it was not built yet. Clearing the bearer
     * provider's cached token makes the next request call loadTokens again. Nothing happens unless
     * exactly one BearerAuthProvider is installed.
     */
    fun clearToken() {
        authorisedKtorClient
            .authProviders
            .filterIsInstance<BearerAuthProvider>()
            .singleOrNull()?.clearToken()
    }
    /**
     * The client is built once, on first read, so every caller shares its connections and cached
     * tokens, and clearToken clears the token that they use.
     */
    val authorisedKtorClient: HttpClient by lazy {
        createHttpClient()
    }

    /**
     * Each read builds a new client, so nothing is shared between reads.
     */
    val ktorClientWithoutAuth: HttpClient
        get() = createHttpClientWithoutAuth()

    /**
     * Same as authorisedKtorClient except that the registered content type carries the parameter
     * format=nested. Because each read is a new client, its cached token is separate and
     * clearToken does not touch it.
     */
    val authorisedNestedKtorClient: HttpClient
        get() = createHttpClient(format = ContentType.Application.Json.withParameter("format", "nested"))

    /**
     * Needed for rawContent, which lets the validator look at the unread body without consuming
     * what the caller later reads.
     */
    @OptIn(InternalAPI::class)
    val unityAuthorisedGisKtorClient: HttpClient
        get() = createHttpClient(validator = {
            // A 200 response may still carry an ArcGIS 499 error in its body
            if (it.status == HttpStatusCode.OK) {
                val contentType = it.contentType()
                if (contentType?.match(ContentType.Application.Json) == true) {
                    // peek copies up to 1024 bytes from the channel without consuming them, and
                    // may return null or fewer bytes for a short body.
                    val peekedArray = it.rawContent.peek(1024)
                    val ba = ByteArray(1024)
                    peekedArray?.copyInto(ba, 0, 0, peekedArray.size)
                    // Only the peeked bytes are decoded, so for a 60-byte body the other 964
                    // buffer bytes are ignored; a body longer than 1024 bytes is cut off and
                    // normally fails to parse.
                    val peekedStr = ba.decodeToString(0, peekedArray?.size ?: 0)
                    try {
                        // A body whose error.code is 499 becomes a ClientRequestResponseException
                        // carrying the peeked text, even though the HTTP status was 200.
                        val responseJSON = unityArcgisJsonParser.decodeFromString<ArcgisResponse>(peekedStr)
                        if (responseJSON.error.code == 499) {
                            info("validate response 499")
                            throw ClientRequestResponseException(it, "Error returned from Unity ArcGIS request: $peekedStr")
                        }
                    } catch (ex: Exception) {
                        // The 499 exception is rethrown; any decode failure, including invalid or
                        // truncated JSON, lets the response through unchanged.
                        if (ex is ClientRequestResponseException) {
                            throw ex
                        }
                        //json formatted incorrectly, continue
                    }
                }
            }
        })
    /**
     * Each read builds a client that loads its token through the OAuth flow instead of
     * tokenHelper. It registers only the plain JSON converter. With no refreshTokens block, a 401
     * is not answered with a refreshed token and surfaces as UnauthorisedException.
     */
    val authorisedKtorClientForTokenExchange: HttpClient
        get() = platformHttpClient {
            install(HttpTimeout) {
                requestTimeoutMillis = 100000
                connectTimeoutMillis = 50000
                socketTimeoutMillis = 120000
            }
            install(Logging) {
                logger = object: Logger {
                    override fun log(message: String) {
                        info(message)
                    }
                }
                level = LogLevel.INFO
            }
            install(ContentNegotiation) {
                json(json)
            }
            install(Auth) {
                bearer {
                    loadTokens {
                        info("loadTokens")
                        // checkAndRefreshAccessToken runs before the token store is read, so the
                        // access token taken from the store is the one left after that check.
                        val oafi = OAuthFlowFactory.getOAuthFlowInterface()
                        oafi.checkAndRefreshAccessToken()
                        credentialsService?.defaultTokenStore()?.getAccessToken()?.let { it1 ->
                            BearerTokens(it1, "")
                        }
                    }
                }
            }
            expectSuccess = true
            HttpResponseValidator {
                handleResponseExceptionWithRequest { exception, _ ->
                    val clientException = exception as? ClientRequestException ?: return@handleResponseExceptionWithRequest
                    val exceptionResponse = clientException.response
                    val responseText = exceptionResponse.bodyAsText()
                    when (exceptionResponse.status) {
                        HttpStatusCode.NotFound -> throw NotFoundException(exceptionResponse, responseText)
                        HttpStatusCode.Unauthorized -> throw UnauthorisedException(exceptionResponse, responseText)
                        else -> when (val statusCode = exceptionResponse.status.value) {
                            in 300..399 -> throw RedirectResponseException(exceptionResponse, responseText)
                            in 400..499 -> throw ClientRequestResponseException(exceptionResponse, responseText)
                            in 500..599 -> throw ServerResponseException(exceptionResponse, responseText)
                            else -> if (statusCode >= 600) throw GenericResponseException(exceptionResponse, responseText)
                        }
                    }
                }
            }
        }
    /**
     * Each read builds a new Json instance, and each client captures one when it is created.
     * ignoreUnknownKeys and isLenient loosen parsing, encodeDefaults writes fields that hold
     * default values, and useArrayPolymorphism encodes polymorphic values as a two-element array
     * of type name and value.
     */
    val json
        get() = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            isLenient = true
            allowSpecialFloatingPointValues = true
            allowStructuredMapKeys = true
            prettyPrint = true
            useArrayPolymorphism = true
        }
}
