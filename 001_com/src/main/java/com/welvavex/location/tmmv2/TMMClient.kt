/*
 * Delivers position updates from a receiver-side service to the onPositionData callback, using
 * REST calls plus a WebSocket. A polling coroutine queries the receiver endpoint every five
 * seconds. When no WebSocket job is active, or the receiver has just come back with no fresh
 * position, it relaunches the WebSocket job and requests the position stream. The WebSocket job
 * decodes text frames and routes them through internalOnPositionData. That method records the last
 * position and its time, so the poller can report null on disconnect or staleness. The poller does
 * nothing while config is null.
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
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.encodeBase64
import io.ktor.websocket.Frame
import io.ktor.websocket.FrameType
import io.ktor.websocket.readText

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import kotlinx.serialization.json.Json

import unnamed.platformHttpClient

/**
 * onPositionData gets each decoded position, and null when data stops. Consecutive nulls are
 * collapsed into a single call by internalOnPositionData.
 */
class TMMClient(
    var onPositionData: suspend (TMMV2Position?) -> Unit = {}
) {
    // Scope that the WebSocket job is launched in.
    private val scope = CoroutineScope(Dispatchers.IO)
    // Decoder for incoming frames. Unknown fields are ignored, and missing nullable fields decode
    // as null.
    internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    // The current WebSocket job. The stream loop checks it on every pass, so cancelling or
    // clearing it ends the loop.
    internal var job: Job? = null
    private val client: HttpClient

    var config: TMMConfig? = null
    // Reflects only the WebSocket job and config, not the receiver's own state.
    val isConnected: Boolean get() = job?.isActive == true && config != null

    private var lastPosition: TMMV2Position? = null
    // DISTANT_PAST means "no recent position", which makes the elapsed time in the poller huge and
    // so always over three seconds.
    private var lastPositionTimestamp: Instant = Instant.DISTANT_PAST
    // Launched in its own fresh scope, so only disconnect() with cancelPolling = true stops it.
    private var pollingJob: Job? = null
    // Result of the latest receiverInfo call, or null if that request failed.
    private var receiver: Receiver? = null

    init {
        info("TMM: init")
        // Client used for REST calls. The JSON negotiation lets body<...>() deserialize responses.
        client = platformHttpClient {
            install(WebSockets)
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
                    }
                )
            }
        }
    }

    // Timestamp format used when generating the access code.
    private val ACCESS_TOKEN_DATE_TIME_FORMAT: DateTimeFormat<DateTimeComponents> = DateTimeComponents.Format {
        // Produces year-month-dayThour:minute:second followed by the offset in basic ISO form,
        // with no separators in the offset.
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

    fun connect() {
        info("TMMClient connect $job $config")
        // An active WebSocket is left alone, and polling is started at most once from here.
        if (job?.isActive == true) return
        if (pollingJob == null) pollReceiverStatusAndStream("YOUR_APPLICATION_ID")
    }

    fun pollReceiverStatusAndStream(applicationId: String) {
        info("TMM: pollReceiverStatusAndStream begin... ${pollingJob?.isActive}")
        // Prevents a second polling loop from running alongside the first.
        if (pollingJob != null && pollingJob?.isActive == true) return

        pollingJob = CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                // Snapshot taken before receiver is refreshed, so it holds the state from the
                // previous poll.
                val wasConnected = receiver?.isConnected == true
                val timeSinceLastPosition = Clock.System.now() - lastPositionTimestamp
                config?.also { config ->
                    receiver = receiverInfo(config, applicationId)

                    debug("TMM: wasConnected: $wasConnected isConnected: ${receiver?.isConnected} timeSinceLastPosition: ${timeSinceLastPosition.inWholeSeconds}")

                    // Restarts when a receiver response exists but no WebSocket job is running. It
                    // also restarts when the receiver changed to connected and the last position
                    // is older than three seconds. Example: the previous poll saw connected=false,
                    // this one sees true, and the last position was 10 s ago, so the stream is
                    // rebuilt.
                    if ((receiver != null && job?.isActive != true) ||
                        !wasConnected && receiver?.isConnected == true && timeSinceLastPosition > 3.seconds
                    ) {
                        debug("TMM: Receiver was not connected but now is connected. Restarting web socket and restarting streaming: $receiver")
                        // cancelPolling = false because cancelling pollingJob from inside it would
                        // cancel this loop itself.
                        disconnect(cancelPolling = false)
                        debug("TMM:   - disconnect() complete.")
                        connectWithConfig(config)
                        debug("TMM:   - connect() complete.")
                        // Asks the service to begin streaming after the WebSocket job has been
                        // launched. The response is not used here.
                        startPositionStream(config, applicationId)
                        debug("TMM:   - startPositionStream complete.")
                    } else if (wasConnected && receiver?.isConnected != true) {
                        debug("TMM:   - receiver disconnected, calling onPositionData(null).")
                        internalOnPositionData(null)
                    } else if (timeSinceLastPosition > 3.seconds && lastPosition != null) {
                        debug("TMM:   - position is stale, calling onPositionData(null).")
                        internalOnPositionData(null)
                    }
                }
                delay(5.seconds)
            }

        }
    }

    private fun connectWithConfig(tmmConfig: TMMConfig) {
        info("TMM: connectWithConfig: creating websocketClient...")
        // A fresh client per connection. stream() closes it in its finally block.
        val websocketClient = HttpClient {
            install(WebSockets)
            install(HttpTimeout)
        }
        info("TMM: connectWithConfig:  Have configuration can continue: $tmmConfig")
        job = scope.launch(Dispatchers.IO) {
            // The counter lives in the companion object and is shared by all instances. It only
            // tags log lines.
            launchNumberCount += 1
            val launchNumber = launchNumberCount
            info("TMM: connectWithConfig:  Started job: ($launchNumber)")

            // Fetches the service info before opening the socket. The result is ignored.
            info(tmmConfig, "YOUR_APPLICATION_ID")

            info("TMM: connectWithConfig:  launch websocket start: ($launchNumber)")
            try {
                stream(websocketClient, tmmConfig, launchNumber)
            } catch (_: CancellationException) {
            } catch (e: Throwable) {
                info("TMM: connectWithConfig: webSocket() onError: ($launchNumber)", e)
            }

            // Tells the listener the stream ended. This is suppressed if no position was reported
            // since the last null.
            internalOnPositionData(null)
            info("TMM: connectWithConfig: exiting job: ($launchNumber)")
        }
        info("TMM: connectWithConfig: launch end: $launchNumberCount")
    }

    private suspend fun stream(
        websocketClient: HttpClient,
        tmmConfig: TMMConfig,
        launchNumber: Int
    ) {
        try {
        websocketClient.webSocket(
            method = HttpMethod.Get,
            host = tmmConfig.address,
            port = tmmConfig.locationV2Port
        ) {
            info("TMM: start loop: ($launchNumber)")
            // After disconnect() cancels and clears job, this condition fails and the loop exits.
            while (isActive && websocketClient.isActive && job?.isActive == true) {
                try {
                    // Suspends until a frame arrives. A closed channel throws
                    // ClosedReceiveChannelException.
                    val frame = incoming.receive()
                    debug("TMM: Obtained data ($launchNumber) ${frame.frameType}")
                    // Binary, ping and other non-text frames carry no position and are skipped.
                    if (frame.frameType != FrameType.TEXT) continue
                    val payload = (frame as? Frame.Text)?.readText().orEmpty()
                    if (payload.isBlank()) continue
                    // A frame that fails to parse is logged and dropped, and the loop continues.
                    val positionData = try {
                        json.decodeFromString<TMMV2Position>(payload)
                    } catch (e: Exception) {
                        errorLog("TMM: Failed to parse position data $launchNumber: $payload", e)
                        null
                    }
                    if (positionData != null) {
                        internalOnPositionData(positionData)
                    }
                } catch (e: ClosedReceiveChannelException) {
                    info("TMM: receive() onClose: ($launchNumber)")
                } catch (e: CancellationException) {
                    info("TMM: receive() job cancelled")
                } catch (e: Throwable) {
                    errorLog("TMM: receive() onError $launchNumber", e)
                }
                // The 100 ms pause caps reading at about ten frames per second.
                delay(100)
            }
            info("TMM: end loop: ($launchNumber) $isActive ${websocketClient.isActive} ${job?.isActive}")
        }
        } finally {
            // Runs on normal exit, on error and on cancellation, releasing the per-connection
            // client.
            websocketClient.close()
        }
    }

    suspend fun disconnect(cancelPolling: Boolean = true) {
        info("TMM: disconnect(): $launchNumberCount")
        // cancelAndJoin waits for the job to finish, including its final null report.
        job?.cancelAndJoin()
        job = null
        info("TMM: disconnect(): $launchNumberCount websocket job cancelled")
        // Callers inside the poller pass false so that polling survives a reconnect.
        if (!cancelPolling) return

        info("TMM: disconnect(): $launchNumberCount cancelling receiver status polling job...")
        pollingJob?.cancelAndJoin()
        info("TMM: disconnect(): $launchNumberCount cancelling receiver status polling job complete.")
        pollingJob = null
    }

    // Returns null when the request failed or did not return 200. Otherwise it deserializes the
    // body.
    private suspend fun startPositionStream(tmmConfig: TMMConfig, applicationId: String): PositionStreamResponse? {
        val result = apiRequest(tmmConfig, applicationId, "GET", "/api/v1/positionStream?format=locationV2")
        if (result?.status != HttpStatusCode.OK) {
            errorLog("TMM: startPositionStream() error: ${result?.status} ${result?.bodyAsText()}")
            return null
        }

        return result.body<PositionStreamResponse?>()
    }

    // Same pattern as startPositionStream, for the info endpoint. It overloads the logging name
    // info by its parameters.
    private suspend fun info(tmmConfig: TMMConfig, applicationId: String): InfoResponse? {
        val result = apiRequest(tmmConfig, applicationId, "GET", "/api/v1/tmmInfo")
        if (result?.status != HttpStatusCode.OK) {
            errorLog("TMM: startPositionStream() error: ${result?.status} ${result?.bodyAsText()}")
            return null
        }

        return result.body<InfoResponse?>()
    }

    // Builds a plain http URL on apiPort. Any exception, including the 5 s connect timeout, yields
    // null rather than throwing.
    private suspend fun apiRequest(
        tmmConfig: TMMConfig,
        applicationId: String,
        requestMethod: String,
        path: String
    ): HttpResponse? {
        val url = "http://${tmmConfig.address}:${tmmConfig.apiPort}$path"
        debug("TMM: apiRequest: $requestMethod $url")
        return try {
            client.request {
                url(url)
                // The access code is recomputed for each request from the current second.
                header("Authorization", "Basic ${generateAccessCode(applicationId)}")
                accept(ContentType.Application.Json)
                method = HttpMethod(requestMethod)
                timeout {
                    connectTimeoutMillis = 5_000
                }
            }.also { response ->
                debug("TMM: apiRequest: $requestMethod $url Response Status: ${response.status} Body: ${response.bodyAsText()}")
            }
        } catch (e: Exception) {
            debug("TMM: apiRequest() error: $e")
            null
        }
    }

    // Example: null after null skips the callback. A position followed by null fires the callback
    // once with null, then clears lastPosition.
    internal suspend fun internalOnPositionData(positionData: TMMV2Position?) {
        lastPositionTimestamp = if (positionData == null) Instant.DISTANT_PAST else Clock.System.now()
        // Forwards every non-null position, but a null only when the previous value was non-null.
        if (positionData != null || lastPosition != null) {
            onPositionData(positionData)
        }
        lastPosition = positionData
    }

    // Used by the poller. Non-200 responses and exceptions both return null, which the poller
    // treats as "no receiver".
    suspend fun receiverInfo(tmmConfig: TMMConfig, applicationId: String): Receiver? {
        return try {
            val result = apiRequest(tmmConfig, applicationId, "GET", "/api/v1/receiver")
            if (result?.status != HttpStatusCode.OK) {
                debug("TMM: startPositionStream() error: ${result?.status} ${result?.bodyAsText()}")
                null
            } else {
                result.body<Receiver?>()
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun generateAccessCode(applicationId: String): String {
        // Formats the current instant with ACCESS_TOKEN_DATE_TIME_FORMAT, so the code changes
        // every second.
        val now = Clock.System.now().format(ACCESS_TOKEN_DATE_TIME_FORMAT)
        return generateAccessCode(applicationId, now)
    }

    private fun generateAccessCode(applicationId: String, time: String): String {
        // The application id is concatenated directly with the timestamp, then passed to s256, and
        // the result is Base64-encoded.
        val accessCodePlainText = applicationId + time
        return s256(accessCodePlainText).encodeBase64()
    }

    companion object {
        /**
         * Shared by every TMMClient instance and never reset.
         */
        private var launchNumberCount = 0
    }
}
