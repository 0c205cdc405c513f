/*
 * Stand-in for the smart forms service ("forms"), as the program's SmartFormsApi calls it: form
 * definitions (with their domains), form definition associations, attribute definitions, forms
 * (search, create, update, delete) and form attachments, in the node api's shape ({data, linked});
 * and its attachment store: attachment/{fileId}/uploadurl and /downloadurl answer the address of
 * the file (files/{fileId}), to which the file is put and from which it is read.
 * Calls carry a token that the pelnetix or the org stand-in issued.
 * Data: <data>/forms/<collection>.json: formdefinitions, attributedefinitions, attributedisplaygroups,
 * relationships, domaindefinitions, categoryvalues, geometrytypes, formdefinitionassociations (keyed by
 * resourceId), forms, attachments; the files in <data>/forms/files/.
 */
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.util.UUID

class FormsHandler(private val server: StandInServer) : StandInHandler {
    override val prefix = "forms"
    private val store = server.store("forms")

    override fun handle(call: Call): Reply? {
        val path = call.path
        if (path.size == 2 && path[0] == "files") return file(call, path[1])
        server.store("pelnetix").token(call.bearer) ?: server.store("org").token(call.bearer) ?: return refused()
        if (path.size == 3 && path[0] == "attachment" && call.method == "GET") {
            return when (path[2]) {
                "downloadurl", "uploadurl" -> ok(JsonObject(mapOf("url" to JsonPrimitive("${SELF}forms/files/${path[1]}"))))
                else -> null
            }
        }
        if (path.take(2) != listOf("api", "v1")) return null
        val api = path.drop(2)
        val body = call.json as? JsonObject
        return when (api.firstOrNull()) {
            "formdefinitions" -> when {
                api.size == 1 -> nodeApiReply(call, store, store.list("formdefinitions"))
                api.size == 3 && api[2] == "domains" -> {
                    val attributes = store.list("attributedefinitions").filter { it.text("formDefinitionId") == api[1] }
                    val domainIds = attributes.flatMap { references(it, "domainDefinitions")?.second.orEmpty() }.toSet()
                    nodeApiReply(call, store, store.list("domaindefinitions").filter { it.text("id") in domainIds })
                }
                else -> null
            }
            "attributedefinitions" -> nodeApiReply(call, store, store.list("attributedefinitions"))
            "formdefinitionassociations" -> associations(call, api.drop(1))
            "forms" -> when {
                api.size == 1 && call.method == "GET" -> nodeApiReply(call, store, store.list("forms"))
                api.size == 1 && call.method == "POST" && body != null -> ok(saveForm(body, null))
                api == listOf("forms", "search") -> {
                    val linked = (body?.get("linkedEntityId") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
                    data(store.list("forms").filter { it.text("linkedEntityId") in linked })
                }
                api.size == 2 && call.method == "GET" -> store.find("forms", api[1])?.let { data(listOf(it)) } ?: notFound()
                api.size == 2 && call.method == "PATCH" && body != null ->
                    store.find("forms", api[1])?.let { ok(saveForm(body, it)) } ?: notFound()
                api.size == 2 && call.method == "DELETE" -> if (store.delete("forms", api[1])) Reply(204, "") else notFound()
                else -> null
            }
            "attachments" -> when {
                api.size == 1 && call.method == "GET" ->
                    data(store.list("attachments").filter { call.query["relatedId"] == null || it.text("relatedId") == call.query["relatedId"] })
                api.size == 1 && call.method == "POST" && body != null -> ok(saveAttachment(body, null))
                api.size == 2 && call.method == "GET" -> store.find("attachments", api[1])?.let { data(listOf(it)) } ?: notFound()
                api.size == 2 && call.method == "PUT" && body != null ->
                    store.find("attachments", api[1])?.let { ok(saveAttachment(body, it)) } ?: notFound()
                api.size == 2 && call.method == "DELETE" ->
                    if (store.delete("attachments", api[1])) ok(JsonObject(mapOf("status" to JsonPrimitive(0)))) else notFound()
                else -> null
            }
            else -> null
        }
    }

    private fun data(items: List<JsonObject>) = ok(JsonObject(mapOf("data" to JsonArray(items))))

    /** GET lists them (or the one of a resource), POST keeps one, search answers those of the posted resource ids. */
    private fun associations(call: Call, path: List<String>): Reply? = when {
        path.isEmpty() && call.method == "GET" -> nodeApiReply(call, store, store.list("formdefinitionassociations"))
        path.isEmpty() && call.method == "POST" -> (call.json as? JsonObject)
            ?.let { data(listOf(store.put("formdefinitionassociations", it, "resourceId"))) }
        path == listOf("search") && call.method == "POST" -> {
            val resources = (call.json as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
            data(store.list("formdefinitionassociations").filter { it.text("resourceId") in resources })
        }
        path.size == 1 && call.method == "GET" -> data(listOfNotNull(store.find("formdefinitionassociations", path[0], "resourceId")))
        else -> null
    }

    /** A new form gets its id and creation date; every save sets its last update date and merges its values. */
    private fun saveForm(request: JsonObject, form: JsonObject?): JsonObject {
        val now = JsonPrimitive(Instant.now().toString())
        val values = JsonObject(((form?.get("values") as? JsonObject).orEmpty()) + ((request["values"] as? JsonObject).orEmpty()))
        val id = form?.text("id") ?: UUID.randomUUID().toString()
        return store.put("forms", JsonObject((form.orEmpty()) + request + mapOf(
            "id" to JsonPrimitive(id), "creationDate" to (form?.get("creationDate") ?: now), "lastUpdateDate" to now, "values" to values,
        )))
    }

    /** An attachment gets its id and the id of its file where the payload has none. */
    private fun saveAttachment(payload: JsonObject, attachment: JsonObject?): JsonObject {
        val merged = JsonObject(attachment.orEmpty() + payload)
        return store.put("attachments", JsonObject(merged + mapOf(
            "id" to JsonPrimitive(attachment?.text("id") ?: UUID.randomUUID().toString()),
            "fileId" to JsonPrimitive(merged.text("fileId") ?: UUID.randomUUID().toString()),
        )))
    }

    /** The file itself: PUT keeps the bytes sent, GET answers them. */
    private fun file(call: Call, fileId: String): Reply? = when (call.method) {
        "PUT" -> { store.writeBytes(fileId, call.bytes); Reply(200, "") }
        "GET" -> store.readBytes(fileId)?.let { Reply(200, "", "application/octet-stream", it) } ?: notFound()
        else -> null
    }
}
