/*
 * Connects to a local service over HTTP and a WebSocket, and passes each decoded position to the
 * onPositionData callback. connect() launches one coroutine on the IO dispatcher. Using the
 * current config, it logs the tmmInfo reply, asks the positionStream endpoint to start the stream,
 * stores the returned port back into config, and then reads text frames until the session, client
 * or job stops. Every REST call goes through apiRequest, which signs it with a Basic header
 * computed from the application id and the current time. config must be set before connect(), and
 * disconnect() clears the job so that connect() can run again.
 */
package com.welvavex.location.tmmv2

import com.welvavex.kmp.oauth.crypto.s256
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.encodeBase64
import io.ktor.websocket.Frame
import io.ktor.websocket.FrameType
import io.ktor.websocket.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.char
import kotlinx.serialization.json.Json

/*
 * This class handles connection to the TMM
 */
class TMMClient(
    var onPositionData: suspend (TMMV2Position?) -> Unit = {}
) {
    private val scope = MainScope()
    // Used only to decode incoming WebSocket frames; ignoreUnknownKeys lets payloads carry fields
    // that TMMV2Position does not declare.
    internal val json = Json { ignoreUnknownKeys = true }
    // Non-null from connect() until disconnect(). connect() refuses to start while it is set, so
    // at most one stream job exists per instance.
    internal var job: Job? = null

    // Client for the REST calls; its ContentNegotiation JSON setup is what lets
    // startPositionStream decode the response body into PositionStreamResponse.
    private val client = HttpClient() {
        install(WebSockets)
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
    }

    // Produces year-month-day, then 'T', then hour:minute:second followed by an ISO basic offset.
    // The exact string matters because it is hashed into the Authorization header.
    private val ACCESS_TOKEN_DATE_TIME_FORMAT = DateTimeComponents.Format {
        year()
        char('-')
        monthNumber()
        char('-')
        dayOfMonth()
        char('T')
        hour()
        char(':')
        minute()
        char(':')
        second()
        offset(UtcOffset.Formats.ISO_BASIC)
    }

    init {
        info("TMM: init")
    }

    // Both conditions are needed: a job can still be active after config was cleared, and config
    // can be set with no job running.
    fun isConnected(): Boolean {
        return job?.isActive == true && config != null
    }

    fun connect() {
        // Calling connect() again while a job exists, or before config is set, does nothing.
        if (job == null && config != null) {
            info("TMM: creating websocketClient...")
            // Each connection gets its own client with HttpTimeout installed, and it is closed
            // when the job completes.
            val websocketClient = HttpClient() {
                install(io.ktor.client.plugins.websocket.WebSockets)
                install(HttpTimeout)
            }
            job = scope.launch(Dispatchers.IO) {
                // The counter lives in the companion, so it is shared by all instances; it only
                // labels log lines for one launch.
                ++launchNumberCount
                val launchNumber = launchNumberCount
                info("TMM: Started job: ($launchNumber)")

                config?.let {
                    info("TMM:   Have configuration can continue: $it")

                    // A local copy lets the port update below be applied once and then passed to
                    // stream, without rereading the property.
                    var config = it
                    // The result is ignored; this call only logs the tmmInfo reply before the
                    // stream is requested.
                    info(config, applicationId)
                    val startPositionStream = startPositionStream(config, applicationId)
                    startPositionStream?.let {
                        // The port from the stream response replaces the configured one and is
                        // written back to the shared property.
                        config = config.copy(port = it.port)
                        this@TMMClient.config = config
                    }

                    startPositionStream?.let { positionStreamResponse ->
                        info("TMM:   Position stream started: $config")
                        try {
                            info("TMM:   launch start: ($launchNumber)")
                            // Any exception from stream, including cancellation, is caught here,
                            // so the null notification below still runs.
                            stream(websocketClient, config, launchNumber)
                        } catch (ex: Throwable) {
                            info("TMM: webSocket() onError: ($launchNumber)", ex)
                        }
                    } ?: run {
                        errorLog("TMM: Failed to start position stream")
                    }
                }
                // Reached on every exit path of the job body, so listeners learn that position
                // data has stopped.
                onPositionData(null)
                info("TMM: exiting job: ($launchNumber)")
            }
            // Closes the per-connection client whether the job finished, failed or was cancelled.
            job?.invokeOnCompletion { websocketClient.close() }
            info("TMM: launch end: $launchNumberCount")
        }
    }

    fun disconnect() {
        info("TMM: disconnect(): $launchNumberCount")
        // Cancellation makes the isActive checks in stream's loop fail; resetting job lets a later
        // connect() launch again.
        job?.cancel()
        job = null
    }

    private suspend fun stream(websocketClient: HttpClient, tmmConfig: TMMConfig, launchNumber: Int) {

        websocketClient.webSocket(
            method = HttpMethod.Get,
            host = tmmConfig.address,
            port = tmmConfig.locationV2Port
        ) {
            info("TMM: start loop: ($launchNumber)")

            // The loop ends when the session scope, the client or this instance's current job
            // stops being active.
            while (isActive && websocketClient.isActive && job?.isActive == true) {
                try {
                    val newFrame = incoming.receive()
                    debug("TMM: Obtained data ($launchNumber) ${newFrame.frameType}")
                    // Only text is supported at this time
                    if (newFrame.frameType != FrameType.TEXT) continue
                    // Non-text frames were already skipped, so the empty fallback only matters if
                    // the cast fails; the blank check then skips it.
                    val data = (newFrame as? Frame.Text)?.readText() ?: ""
                    if (data.isBlank()) continue
                    val positionData = json.decodeFromString<TMMV2Position>(data)
                    onPositionData(positionData)
                } catch (ex: ClosedReceiveChannelException) {
                    // A closed channel does not break the loop here; the close reason is awaited
                    // and logged, and the loop exits only through its while condition.
                    val reason = closeReason.await()
                    debug("TMM: receive() onClose: ($launchNumber) $reason")
                } catch (ex: Throwable) {
                    val reason = closeReason.await()
                    errorLog("TMM: receive() onError: ($launchNumber) $reason", ex)
                }
                // Throttle the receive loop
                delay(100)
            }

            info(
                "TMM: end loop: ($launchNumber) $isActive ${websocketClient.isActive} ${job?.isActive}"
            )
        }
    }

    // connect() reads this when its job starts, and the job writes back the copy that carries the
    // stream port.
    var config: TMMConfig? = null

    /**
     * This method trigger TMM to publish location data to a local connection.
     */
    private suspend fun startPositionStream(
        tmmConfig: TMMConfig,
        applicationId: String
    ): PositionStreamResponse? {
        // The format query parameter asks the service for locationV2 data.
        val httpResponse = apiRequest(
            tmmConfig, applicationId,
            "GET", "/api/v1/positionStream?format=locationV2"
        )
        if (httpResponse?.status != HttpStatusCode.OK) {
            errorLog("TMM: startPositionStream() error: ${httpResponse?.status} ${httpResponse?.bodyAsText()}")
            return null
        }
        // Reached only on HTTP 200; the JSON body is decoded into PositionStreamResponse.
        return httpResponse.body()
    }

    private suspend fun info(
        tmmConfig: TMMConfig,
        applicationId: String
    ): PositionStreamResponse? {
        val httpResponse = apiRequest(
            tmmConfig, applicationId,
            "GET", "/api/v1/tmmInfo"
        )
        if (httpResponse?.status != HttpStatusCode.OK) {
            errorLog("TMM: startPositionStream() error: ${httpResponse?.status} ${httpResponse?.bodyAsText()}")
            return null
        }
        // The body is read only for logging; this function returns null on both paths.
        info("TMM: info: ${httpResponse.bodyAsText()}")
        return null
    }

    private suspend fun apiRequest(
        tmmConfig: TMMConfig,
        applicationId: String,
        requestMethod: String,
        path: String
    ): HttpResponse? {
        // Plain HTTP to apiPort on the configured address; path must start with a slash.
        val apiUrl = "http://${tmmConfig.address}:${tmmConfig.apiPort}$path"

        info("TMM: apiRequest: $requestMethod $apiUrl")
        try {
            val response = HttpStatement(HttpRequestBuilder().apply {
                url(apiUrl)
                // The access code is recomputed for each request, so the timestamp it hashes is
                // the time the request is built.
                header("Authorization", "Basic ${generateAccessCode(applicationId)}")
                accept(ContentType.Application.Json)
                method = HttpMethod(requestMethod)
                // Only the connect timeout is limited; how long reading the response may take is
                // not limited here.
                timeout {
                    connectTimeoutMillis = 5000
                }
            }, client)
                .execute()
            info("TMM: apiRequest: $requestMethod $apiUrl Response: ${response.status}")
            return response
        } catch (ex: Throwable) {
            errorLog("TMM: apiRequest() error: $ex")
        }
        // Any failure, including timeouts, yields null, which both callers treat as a non-OK
        // status and log.
        return null
    }

    private fun generateAccessCode(applicationId: String): String {
        val nowString = Clock.System.now().format(ACCESS_TOKEN_DATE_TIME_FORMAT)
        return generateAccessCode(applicationId, nowString)
    }

    // The id and the time string are joined with no separator, passed through s256, and the result
    // is Base64-encoded for the Basic header.
    private fun generateAccessCode(applicationId: String, time: String): String {
        val accessCodePlainText = applicationId + time
        val sha256App = s256(accessCodePlainText)
        val base64Auth = sha256App.encodeBase64()
        return base64Auth
    }

    companion object {
        /**
         * Incremented once per launched job across all TMMClient instances.
         */
        private var launchNumberCount = 0

        // Application id used to authorize API requests to the TMM
        private const val applicationId = "00000000-0000-0000-0000-000000000000"
    }
}
