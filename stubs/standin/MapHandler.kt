/*
 * Stand-in for the map server and portal ("map"), as the program's MapApi, WebmapApi, ArcgisRestApi
 * and TokenApi call them: the portal's items (sharing/rest/content/items/{id}, its /data the web
 * map, its /relatedItems the map areas of a web map, its /info/{thumbnail} its thumbnail image),
 * the token service (a path ending in tokens or generateToken: a token for a map user's name and
 * password), and any other resource by its path (rest/info, a map or feature service, a layer's
 * definition), in the server's JSON with its errors ({"error": {code, messageCode, message}}).
 * An item that is not public, and a resource marked secured, take a token of this server.
 * Data: <data>/map/webmaps.json (an item: id, access, its properties, `data` the web map, `webMap`
 * the web map of a map area, `thumbnail` its image's file in <data>/map/files/), services.json (a
 * resource: its path as id, `secured`, its JSON), users.json (userName, password), tokens.json
 * (the tokens it issued or takes).
 */
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MapHandler(server: StandInServer) : StandInHandler {
    override val prefix = "map"
    private val store = server.store("map")

    override fun handle(call: Call): Reply? {
        val path = call.path
        val fields = if (call.method == "POST") call.form + call.query else call.query
        val token = fields["token"]?.takeIf { it.isNotEmpty() } ?: call.bearer
        return when {
            path.lastOrNull() == "tokens" || path.lastOrNull().equals("generateToken", true) -> issue(fields)
            path.take(4) == listOf("sharing", "rest", "content", "items") && (path.size in 5..6 || path.getOrNull(5) == "info") -> {
                val item = store.find("webmaps", path[4])
                    ?: return error(400, "CONT_0001", "Item does not exist or is inaccessible.")
                if (item.text("access") != "public" && store.token(token) == null)
                    return error(403, "GWM_0003", "You do not have permissions to access this resource or perform this operation.")
                when {
                    path.size == 6 && path[5] == "data" -> ok(item["data"])
                    path.size > 6 -> item.text("thumbnail")?.takeIf { it == path.drop(6).joinToString("/") }
                        ?.let { store.readBytes(it) }?.let { Reply(200, "", "image/png", it) } ?: notFound()
                    // The map areas of a web map (Map2Area): the items that name it as their webMap
                    path.size == 6 && path[5] == "relatedItems" -> ok(buildJsonObject {
                        val areas = store.list("webmaps").filter { it.text("webMap") == item.text("id") }
                        put("total", areas.size)
                        put("relatedItems", JsonArray(areas.map { JsonObject(it - "data" - "webMap") }))
                    })
                    else -> ok(JsonObject(item - "data" - "webMap"))
                }
            }
            call.method == "GET" -> store.find("services", path.joinToString("/"))?.let { resource ->
                if (resource.text("secured") == "true" && store.token(token) == null) error(499, null, "Token Required")
                else ok(JsonObject(resource - "id" - "secured"))
            }
            else -> null
        }
    }

    /** A token for the map user whose name and password the call gives. */
    private fun issue(fields: Map<String, String>): Reply {
        val userName = fields["username"] ?: fields["userName"]
        val user = store.list("users").firstOrNull { it.text("userName").equals(userName, true) }
        if (user == null || user.text("password") != fields["password"]) return error(400, null, "Unable to generate token. Invalid username or password.")
        val record = store.issueToken(JsonObject(mapOf("userName" to JsonPrimitive(user.text("userName")))))
        return ok(buildJsonObject {
            put("token", record.text("id"))
            put("expires", (record.text("expires")?.toLongOrNull() ?: 0L) * 1000)
            put("ssl", false)
        })
    }

    private fun error(code: Int, messageCode: String?, message: String) = ok(buildJsonObject {
        put("error", buildJsonObject {
            put("code", code)
            put("messageCode", messageCode)
            put("message", message)
        })
    })
}
