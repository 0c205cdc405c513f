// Stands in for the mobile manager app and its GNSS receiver, which the program's TMMClient reaches
// on this machine: an HTTP API (receiver info, start of the position stream) and a WebSocket that
// streams positions in the locationV2 format. The positions come from a setting: the system
// property `welvavex.tmm.positions` names a file with one position a line (a locationV2 JSON
// object, or `latitude,longitude[,altitude[,hrms]]`), and `welvavex.tmm.position` gives a single
// fixed `latitude,longitude[,altitude[,hrms]]`. One position is sent a second, the file's lines in
// turn and then again from the start. Both servers listen on the loopback address only.
package com.welvavex.tmm.standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.time.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object MobileManagerStandIn {
    private const val WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    private var apiServer: HttpServer? = null
    private var socketServer: ServerSocket? = null

    /** The port of the HTTP API, once started. */
    var apiPort: Int = 0
        private set

    /** The port of the position WebSocket, once started. */
    var locationV2Port: Int = 0
        private set

    /** Starts both servers on free loopback ports; a second call keeps the running ones. */
    @Synchronized
    fun start() {
        if (apiServer != null) return
        val loopback = InetAddress.getLoopbackAddress()
        val sockets = ServerSocket(0, 50, loopback)
        socketServer = sockets
        locationV2Port = sockets.localPort
        thread(isDaemon = true, name = "mobile-manager-stand-in-socket") {
            while (!sockets.isClosed) {
                val client = try { sockets.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { streamPositions(client) }
            }
        }

        val api = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        api.createContext("/api/v1/tmmInfo") { exchange ->
            respond(exchange, buildJsonObject {
                put("version", "stand-in")
                put("tpsdkVersion", JsonNull)
                put("supportedApiVersions", JsonArray(listOf(JsonPrimitive("v1"))))
                put("deviceName", "Stand-in receiver")
                put("isIntegratedGnssReceiver", false)
                put("receiverBluetoothNameRegex", ".*")
                put("isSignedIn", true)
                put("locationPort", locationV2Port)
                put("locationSecurePort", locationV2Port)
                put("locationV2Port", locationV2Port)
            })
        }
        api.createContext("/api/v1/positionStream") { exchange ->
            respond(exchange, buildJsonObject {
                put("format", "locationV2")
                put("address", "localhost")
                put("port", locationV2Port)
            })
        }
        api.createContext("/api/v1/receiver") { exchange ->
            respond(exchange, buildJsonObject {
                put("isConnected", true)
                put("name", "Stand-in receiver")
            })
        }
        api.start()
        apiServer = api
        apiPort = api.address.port
    }

    @Synchronized
    fun stop() {
        apiServer?.stop(0)
        apiServer = null
        socketServer?.close()
        socketServer = null
    }

    private fun respond(exchange: com.sun.net.httpserver.HttpExchange, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Answers the WebSocket handshake, then sends one position a second until the client goes. */
    private fun streamPositions(client: Socket) = client.use { socket ->
        val reader = socket.getInputStream().bufferedReader()
        val headers = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        // A request without a Sec-WebSocket-Key header gets its connection closed with no HTTP
        // answer, and the method, Upgrade and version headers are never checked, whereas a
        // WebSocket server answers a request it refuses with an HTTP error status.
        val key = headers.firstOrNull { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }
            ?.substringAfter(':')?.trim() ?: return@use
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).toByteArray())
        )
        val out = socket.getOutputStream()
        out.write(
            ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray()
        )
        out.flush()
        // After the handshake nothing the client sends is read, so its ping and close frames get
        // no pong or closing frame back as the WebSocket protocol asks of an endpoint, and a
        // client that has left is noticed only when a write to it fails.
        var index = 0
        try {
            while (!socket.isClosed) {
                val positions = positions()
                if (positions.isNotEmpty()) {
                    writeTextFrame(out, positions[index % positions.size])
                    index++
                }
                Thread.sleep(1000)
            }
        } catch (e: Exception) {
            // The client closed the connection.
        }
    }

    /** An unmasked, final text frame, as a server sends it. */
    private fun writeTextFrame(out: OutputStream, text: String) {
        val payload = text.toByteArray()
        out.write(0x81)
        when {
            payload.size < 126 -> out.write(payload.size)
            payload.size < 65536 -> {
                out.write(126)
                out.write(payload.size shr 8)
                out.write(payload.size and 0xFF)
            }
            else -> {
                out.write(127)
                for (shift in 56 downTo 0 step 8) out.write(((payload.size.toLong() shr shift) and 0xFF).toInt())
            }
        }
        out.write(payload)
        out.flush()
    }

    /** The positions of the settings, each as the JSON text of one locationV2 message. */
    private fun positions(): List<String> {
        val lines = System.getProperty("welvavex.tmm.positions")?.let { path ->
            File(path).takeIf { it.isFile }?.readLines()
        } ?: listOfNotNull(System.getProperty("welvavex.tmm.position"))
        return lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.mapNotNull { line ->
            if (line.startsWith("{")) line else positionJson(line)
        }
    }

    /** Builds a locationV2 message from `latitude,longitude[,altitude[,hrms]]`; null if unreadable. */
    private fun positionJson(line: String): String? {
        val values = line.split(',').map { it.trim().toDoubleOrNull() }
        val latitude = values.getOrNull(0) ?: return null
        val longitude = values.getOrNull(1) ?: return null
        val altitude = values.getOrNull(2) ?: 0.0
        val hrms = values.getOrNull(3) ?: 0.01
        // utcTimeStamp and gpsTimeStamp below both get this same instant, though GPS time runs
        // ahead of UTC by the accumulated leap seconds, so a receiver reports two different times.
        val now = Clock.System.now().toString()
        return buildJsonObject {
            put("latitude", latitude)
            put("longitude", longitude)
            put("altitude", altitude)
            put("speed", 0.0)
            put("bearing", 0.0)
            put("geoidModel", JsonNull)
            put("hrms", hrms)
            put("vrms", hrms * 1.5)
            put("satellites", 12)
            put("totalSatInUse", 12)
            put("totalSatInView", 16)
            put("pdop", 1.2)
            put("hdop", 0.7)
            put("vdop", 1.0)
            put("diffAge", 1.0)
            put("diffStatus", 4)
            put("diffID", JsonNull)
            put("receiverModel", "Stand-in receiver")
            put("mockProvider", JsonNull)
            put("appVersion", "stand-in")
            put("battery", 100)
            // With undulation fixed at 0 the sea-level height is the altitude itself, whereas a
            // receiver's ellipsoid height and height above sea level differ by the geoid
            // undulation at that place.
            put("mslHeight", altitude)
            put("undulation", 0.0)
            put("utcTimeStamp", now)
            put("gpsTimeStamp", now)
            put("satelliteView", JsonArray(emptyList()))
            put("subscriptionType", 100)
            put("sourceReferenceFrameName", "")
            put("sourceReferenceFrameEpoch", JsonNull)
            put("targetReferenceFrameEpoch", JsonNull)
            put("targetReferenceFrameName", JsonNull)
            put("imuAlignmentStatus", 0)
            put("isTIP", false)
            put("pitch", JsonNull)
            put("roll", JsonNull)
            put("yaw", JsonNull)
            put("pitchPrecision", JsonNull)
            put("rollPrecision", JsonNull)
            put("yawPrecision", JsonNull)
            put("igsAntenna", JsonNull)
            put("antennaHeight", 0.0)
        }.toString()
    }
}
