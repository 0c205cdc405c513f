/*
 * Registers the desktop app with an external manager app and waits on a loopback HTTP callback for
 * the registration result. The composable starts a callback server on an IO coroutine, then opens
 * a custom URI naming that server as the callback. The server parses the callback query, answers
 * with a self-closing page and stops. The parsed parameters resume the waiting coroutine as a
 * DataResult<TMMConfig>, which goes to the view model. Top-level server and job state lets a later
 * launch replace an earlier one.
 */
package com.welvavex.location.tmmv2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.sun.net.httpserver.HttpServer
import com.welvavex.data.repository.util.encodeURLParam
import com.welvavex.kmp.core.DataResult
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import java.awt.Desktop
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import moe.tlaster.precompose.koin.koinViewModel
import unnamed.bringWindowToFront

/**
 * The server binds this port and the callback URL names it, so both must use the same value.
 */
private const val TMM_CALLBACK_PORT = 62206

/**
 * This is file-level state, so it outlives the composable; the next launch reads it to cancel or
 * stop the previous attempt.
 */
private var serverJob: Job? = null
private var server: HttpServer? = null

/**
 * Registers the application with Welvavex Mobile Manager and listens on a local HTTP callback
 * for the registration result, which is passed on to [TMMViewModel].
 */
@Composable
fun TMMComposable(applicationId: String) {
    val viewModel: TMMViewModel = koinViewModel()

    LaunchedEffect(Unit) {
        info("TMM: Registering application with Welvavex Mobile Manager...")

        // Cancelling the job does not close its server; the next startSunHttpServer call does
        // that.
        serverJob?.cancel()
        serverJob = null
        info("TMM: Stopping previous server complete.")

        // This scope is not tied to the composition, so the wait continues after the composable
        // leaves until the next launch cancels it.
        serverJob = CoroutineScope(Dispatchers.IO).launch {
            // The coroutine suspends until the server handler calls resume, which happens on the
            // server's thread.
            val registrationResult: DataResult<TMMConfig> = suspendCancellableCoroutine  { continuation ->
                startSunHttpServer(TMM_CALLBACK_PORT) { parameters ->
                    val result: DataResult<TMMConfig>

                    val registrationResult = parameters["registrationResult"]
                    val status = parameters["status"]
                    val message = parameters["message"]

                    // Both values must match exactly; a missing parameter is null and falls to the
                    // failure branch.
                    if (status == "success" && registrationResult == "OK") {
                        info("TMM: Registering application with Welvavex Mobile Manager successful, checking for apiPort.")
                        // A non-numeric value counts as missing: with apiPort=8080 and
                        // locationV2Port=abc, the result is the unknown error.
                        val locationV2Port: Int? = parameters["locationV2Port"]?.toIntOrNull()
                        val apiPort: Int? = parameters["apiPort"]?.toIntOrNull()
                        result = if (locationV2Port != null && apiPort != null) {
                            info("TMM: Registering application with Welvavex Mobile Manager successful: apiPort: $apiPort locationV2Port: $locationV2Port.")
                            DataResult(TMMConfig(apiPort = apiPort, locationV2Port = locationV2Port))
                        } else {
                            warn("TMM: apiPort or locationV2Port missing in successful registration response")
                            DataResult(TMMConfig()).apply { error("WELVAVEX_MOBILE_MANAGER_FAILED_TO_REGISTER_UNKNOWN") }
                        }
                    } else {
                        warn("TMM: Registration failed with status: $status, registrationResult: $registrationResult message: $message")
                        // Only the registrationResult value picks the error type; status and
                        // message are only logged.
                        result = DataResult(TMMConfig()).apply {
                            error(
                                errorType = when (registrationResult) {
                                    "NoNetwork" -> "WELVAVEX_MOBILE_MANAGER_FAILED_TO_REGISTER_NO_NETWORK"
                                    "Unauthorized" -> "WELVAVEX_MOBILE_MANAGER_FAILED_TO_REGISTER_UNAUTHORIZED"
                                    else -> "WELVAVEX_MOBILE_MANAGER_FAILED_TO_REGISTER_UNKNOWN"
                                }
                            )
                        }
                    }
                    continuation.resume(result)
                }
            }

            viewModel.onInitializeResult(registrationResult)
            info("TMM: Registration - Attempting to bring Unity Field to foreground: $bringWindowToFront")
            // This runs only if bringWindowToFront is set.
            bringWindowToFront?.invoke()
        }

        // Without desktop support no request is sent, but the server stays open.
        if (!Desktop.isDesktopSupported()) return@LaunchedEffect

        // The callback is encoded because it is passed as a single query value inside the outer
        // URI.
        val callback = "http://localhost:$TMM_CALLBACK_PORT/trimbleunityfield".encodeURLParam()

        try {
            // The wait gives the IO coroutine time to bind the port before Welvavex Mobile Manager
            // is asked to call back.
            delay(5_000)
            Desktop.getDesktop().browse(
                URI("welvavexMobileManager://request/tmmRegister?applicationId=$applicationId&callback=$callback")
            )
        } catch (e: IOException) {
            // A browse failure is read as the manager app not being installed, and the server
            // keeps waiting.
            info("TMM: TMM enabled but TMM not installed.")
        }
    }
}

// Starts a one-shot HTTP server that receives the registration callback, replacing any previous one.
private fun startSunHttpServer(port: Int, handleRequest: (Map<String, String>) -> Unit) {
    info("TMM: Stopping existing server (if any) $server...")
    server?.stop(0)

    info("TMM: Opening HttpServer to listen for registration response...")

    // Binding to loopback accepts only local callers; a backlog of 0 uses the system default.
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/trimbleunityfield") { exchange ->
        // Parse query parameters
        val query = exchange.requestURI.query ?: ""
        // Pieces without "=" are dropped, a repeated key keeps its last value, and values are not
        // URL-decoded, so "status=success&x&m=a=b" gives {status=success, m=a=b}.
        val params = query.split("&")
            .filter { it.contains("=") }
            .map { it.split("=", limit = 2) }
            .associate { it[0] to (if (it.size > 1) it[1] else "") }
            .toMutableMap()

        info("TMM: Received callback parameters: $params")

        val response = """
        <!DOCTYPE html>
        <html>
        <head>
           <script>
             window.close()
           </script>
        </head>
        <body>Registration complete, you may close this page.</body>
        </html>
        """.trimIndent()

        // The length is in bytes, matching what is written below, not in characters.
        exchange.sendResponseHeaders(200, response.toByteArray().size.toLong())

        // The page is fully sent and the body closed before the server stops and the result is
        // delivered.
        exchange.responseBody.use { os ->
            os.write(response.toByteArray())
        }

        // Stop server immediately
        server.stop(0)

        // Let the caller handle the registration result
        handleRequest(params)
    }
    server.start()

    // The local val shadows the file-level property, so the full name is needed to store it for
    // the next call to stop.
    com.welvavex.location.tmmv2.server = server
}
