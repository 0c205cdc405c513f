/*
 * Stand-in for the connect service ("connect"), as the program's WelvavexConnectApi calls it: the
 * views of a project (tc/api/2.0/views) and their thumbnails (tc/api/2.0/files/thumb), and the
 * project's BCF topics (bcf/3.0/projects/{projectId}/topics) with their document references, which
 * it keeps. Calls carry a sign-in token that its data lists.
 * Data: <data>/connect/views.json (each view's `thumbnail` names its file in <data>/connect/files/),
 * tokens.json (the sign-in tokens it takes, the token as id), topics.json, documentreferences.json.
 */
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID

class ConnectHandler(server: StandInServer) : StandInHandler {
    override val prefix = "connect"
    private val store = server.store("connect")

    override fun handle(call: Call): Reply? {
        store.token(call.bearer) ?: return refused()
        val path = call.path
        return when {
            path == listOf("tc", "api", "2.0", "views") && call.method == "GET" ->
                ok(JsonArray(store.list("views").filter { it.text("projectId") == call.query["projectId"] }))
            path == listOf("tc", "api", "2.0", "files", "thumb") && call.method == "GET" ->
                store.list("views").firstOrNull { it.text("id") == call.query["id"] && it.text("projectId") == call.query["projectId"] }
                    ?.text("thumbnail")?.let { store.readBytes(it) }
                    ?.let { Reply(200, "", "image/png", it) } ?: notFound()
            path.size == 5 && path.take(3) == listOf("bcf", "3.0", "projects") && path[4] == "topics" && call.method == "POST" -> {
                val topic = call.json as? JsonObject ?: return null
                val guid = topic.text("guid") ?: UUID.randomUUID().toString()
                store.put("topics", JsonObject(topic + mapOf("id" to JsonPrimitive(guid), "projectId" to JsonPrimitive(path[3]))))
                answer(guid)
            }
            path.size == 7 && path.take(3) == listOf("bcf", "3.0", "projects") && path[4] == "topics" &&
                path[6] == "document_references" && call.method == "POST" -> {
                val reference = call.json as? JsonObject ?: return null
                val topic = store.find("topics", path[5])?.takeIf { it.text("projectId") == path[3] }
                    ?: return Reply(404, """{"status":1,"errorMessages":[{"displayText":"Topic ${path[5]} not found"}]}""")
                answer(store.put("documentreferences", JsonObject(reference + ("topicGuid" to topic["id"]!!))).text("id"))
            }
            else -> null
        }
    }

    /** The envelope the program reads: status 0 and the id of what was made. */
    private fun answer(id: String?) = ok(JsonObject(mapOf("status" to JsonPrimitive(0), "value" to JsonPrimitive(id))))
}
