/*
 * Stand-in for the servers that the program calls (its own server and directory, the sign-in
 * service, the pelnetix and ebuilder servers, the weather, connect and map servers), none of which
 * can be had here. One small HTTP server on this machine (the JDK's com.sun.net.httpserver); each
 * server is one handler file beside this one, answering only the endpoints that the code calls.
 * What it serves comes from a data folder of JSON files that a tester edits (stubs/standin-data),
 * and what is posted to it is kept there, so that a later read returns it. A served text that holds
 * [SELF] gets this stand-in's own address in its place, so that the data can name the stand-in's
 * servers (the directory's organisation address, a map service's address) whatever its port.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/** One request as a handler sees it. */
class Call(val exchange: HttpExchange, val path: List<String>, val server: StandInServer) {
    val method: String = exchange.requestMethod
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val body: String by lazy { bytes.decodeToString() }
    val json: JsonElement? get() = body.takeIf { it.isNotBlank() }?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
    val form: Map<String, String> get() = body.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    /** The token of an `Authorization: Bearer ...` header. */
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
}

/** The answer to a call: a text, or the [bytes] of a file. */
class Reply(val status: Int, val body: String, val type: String = "application/json", val bytes: ByteArray? = null)

/** Stands in a served text for this stand-in's own address (with its trailing slash). */
const val SELF = "{standin}/"

fun ok(element: JsonElement?) = element?.let { Reply(200, it.toString()) } ?: notFound()
fun notFound() = Reply(404, """{"error":"not found"}""")
fun refused(status: Int = 401, message: String = "unauthorised") = Reply(status, JsonObject(mapOf("error" to JsonPrimitive(message))).toString())

/** The text of a field that holds a value (not null, not an object or a list). */
fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** A server that the stand-in answers for: its endpoints under its own path prefix. */
interface StandInHandler {
    /** The first path word under which this server answers, e.g. `unity` for /unity/... */
    val prefix: String
    fun handle(call: Call): Reply?
}

/**
 * The JSON files of one server: `<data>/<server>/<name>.json`. A collection is a JSON array of
 * objects that carry an id field; a document is any JSON value.
 */
class JsonStore(private val folder: File) {
    private fun file(name: String) = File(folder, "$name.json")

    @Synchronized
    fun read(name: String): JsonElement? = file(name).takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()) }

    @Synchronized
    fun write(name: String, value: JsonElement) {
        file(name).apply { parentFile.mkdirs() }.writeText(value.toString())
    }

    fun list(name: String): List<JsonObject> = (read(name) as? JsonArray)?.map { it.jsonObject } ?: emptyList()

    fun find(name: String, id: String, idField: String = "id") =
        list(name).firstOrNull { (it[idField] as? JsonPrimitive)?.content == id }

    /** Items whose fields equal every field of [filter] that they hold. */
    fun search(name: String, filter: JsonObject?) = list(name).filter { item ->
        filter == null || filter.all { (k, v) -> v !is JsonPrimitive || item[k] == null || item[k] == v }
    }

    /** Adds or replaces the item with the same id (one is given where it has none); returns it. */
    @Synchronized
    fun put(name: String, item: JsonObject, idField: String = "id"): JsonObject {
        val stored = if (item.text(idField) != null) item else JsonObject(item + (idField to JsonPrimitive(UUID.randomUUID().toString())))
        val id = stored.text(idField)
        write(name, JsonArray(list(name).filter { (it[idField] as? JsonPrimitive)?.content != id } + stored))
        return stored
    }

    /** Merges [changes] into the item with this id; null where there is none. */
    @Synchronized
    fun patch(name: String, id: String, changes: JsonObject, idField: String = "id"): JsonObject? =
        find(name, id, idField)?.let { put(name, JsonObject(it + changes), idField) }

    @Synchronized
    fun delete(name: String, id: String, idField: String = "id"): Boolean {
        val items = list(name)
        val left = items.filter { (it[idField] as? JsonPrimitive)?.content != id }
        write(name, JsonArray(left))
        return left.size != items.size
    }

    /** A file the server keeps as it is (an attachment, a document): `<data>/<server>/files/<name>`. */
    fun readBytes(name: String): ByteArray? = File(folder, "files/$name").takeIf { it.isFile }?.readBytes()

    fun writeBytes(name: String, bytes: ByteArray) {
        File(folder, "files/$name").apply { parentFile.mkdirs() }.writeBytes(bytes)
    }

    /** Issues [token] carrying [fields], kept in `tokens` until it expires (epoch seconds); returns its record. */
    fun issueToken(fields: JsonObject, lifetimeSeconds: Long = 3600, token: String = UUID.randomUUID().toString()): JsonObject {
        val expires = System.currentTimeMillis() / 1000 + lifetimeSeconds
        return put("tokens", JsonObject(fields + ("id" to JsonPrimitive(token)) + ("expires" to JsonPrimitive(expires))))
    }

    /** The record of an issued [token] that has not expired, or null. */
    fun token(token: String?): JsonObject? = token?.let { find("tokens", it) }
        ?.takeIf { ((it["expires"] as? JsonPrimitive)?.content?.toLongOrNull() ?: Long.MAX_VALUE) > System.currentTimeMillis() / 1000 }
}

class StandInServer(val data: File, port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val handlers = mutableListOf<StandInHandler>()
    val port: Int get() = http.address.port
    /** The base address of this machine's stand-in, with a trailing slash. */
    val address: String get() = "http://127.0.0.1:$port/"

    fun store(server: String) = JsonStore(File(data, server))

    fun register(handler: StandInHandler) = apply { handlers += handler }

    fun start() = apply {
        http.createContext("/") { exchange ->
            val words = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, "UTF-8") }
            val handler = handlers.firstOrNull { it.prefix == words.firstOrNull() }
            val reply = try {
                handler?.handle(Call(exchange, words.drop(1), this)) ?: notFound()
            } catch (e: Exception) {
                Reply(500, JsonObject(mapOf("error" to JsonPrimitive(e.toString()))).toString())
            }
            val bytes = reply.bytes ?: reply.body.replace(SELF, address).encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}

/** Starts the stand-in: `port=NNNN data=FOLDER` (defaults: a free port, stubs/standin-data). */
fun main(args: Array<String>) {
    val settings = args.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    val server = StandInServer(File(settings["data"] ?: "stubs/standin-data"), settings["port"]?.toInt() ?: 0)
    standInHandlers(server).forEach { server.register(it) }
    server.start()
    println("stand-in servers at ${server.address}")
}

/** Every server that the stand-in answers for. */
fun standInHandlers(server: StandInServer): List<StandInHandler> = listOf(
    OrgHandler(server),
    DirectoryHandler(server),
    FormsHandler(server),
    PelnetixHandler(server),
    EbuilderHandler(server),
    WeatherHandler(server),
    ConnectHandler(server),
    MapHandler(server),
)
