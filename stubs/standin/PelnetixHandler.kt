/*
 * Stand-in for the pelnetix server ("pelnetix", the organisation address of a pelnetix organisation),
 * as the pelnetix API client stubs call it: services/<Area>/<Service>/<Method>, the request as JSON
 * in the form field "data" and the session token in "token", the answer in the envelope
 * {status, value, errorMessages}. It signs in with a sign-in service or map token
 * (General/Authentication/AuthenticateTIDToken, AuthenticateGisToken) and answers the login links
 * before that; its licence checks (General/Authorization) always refuse. A method answers what its
 * own data holds, filtered by the ids of the request; else it works on the records of its service:
 * Create/Add keeps a new record, Update/SetResult/Move changes one, Delete/Remove drops them, and any
 * other method (ByIds, By..., Entities...) answers the records whose id fields hold the requested
 * ids, and a code list (a method asked with no request) without data of its own an empty list.
 * Ams/Query/Query runs the query text (Entity(Field = value AND Field IN (...))) over the records;
 * attachments are uploaded as multipart forms and downloaded by id.
 * Data: <data>/pelnetix/<Area>/<Service>.json: the records of a service (the first field of a record
 * whose name ends in Id is its id), and <Service>Entity.json its entities, e.g. Ams/WorkOrder,
 * Ams/Inspection, Ams/ServiceRequest, Pll/CaseObject, Pll/CaseTask, Ams/Attachments (files in files/);
 * <data>/pelnetix/<Area>/<Service>/<Method>.json: a method's own answer (code lists, templates, maps by
 * id, or code type to list as General/Designer/CodeDescriptions), e.g. Ams/WorkOrder/Statuses,
 * General/Authentication/LoginLinks, Ams/Query/SavedQueries (with the query text of each);
 * users.json (userName, userId, orgId, fullName, employeeSid, which its session token carries);
 * oauthtokens.json (the sign-in service tokens it takes, token as id, userName); tokens.json keeps
 * the tokens it issued.
 */
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.LocalDateTime
import java.util.Base64
import java.util.UUID

class PelnetixHandler(private val server: StandInServer) : StandInHandler {
    override val prefix = "pelnetix"
    private val store = server.store("pelnetix")

    override fun handle(call: Call): Reply? {
        val path = call.path
        if (path.size != 4 || !path[0].equals("services", true) || call.method != "POST") return null
        val (area, service, method) = Triple(path[1], path[2], path[3])
        val key = "$area/$service/$method"
        val parts = if (call.header("Content-Type")?.startsWith("multipart/form-data") == true) multipart(call) else null
        val form = parts?.mapValues { it.value.second.decodeToString() } ?: call.form
        val request = runCatching { Json.parseToJsonElement(form["data"] ?: "{}") }.getOrNull() as? JsonObject ?: JsonObject(emptyMap())

        when (key) {
            "General/Authentication/AuthenticateTIDToken", "General/Authentication/AuthenticateGisToken" -> return signIn(request)
            "General/Authentication/LoginLinks" -> return answer(store.read(key) ?: JsonArray(emptyList()))
        }
        val token = store.token(form["token"] ?: call.bearer) ?: return failure("The session token is missing or has expired.")
        val user = store.list("users").firstOrNull { it.text("userName").equals(token.text("userName"), true) }
        return when {
            key == "General/Authorization/LicensedFeatureCheck" -> answer(JsonPrimitive(false))
            key == "General/Authorization/LicensedServicesCheck" ->
                answer(JsonObject(values(request["services"]).associateWith { JsonPrimitive(false) }))
            key == "General/Authentication/User" -> user?.let { answer(it) } ?: failure("Unknown user.")
            key == "Ams/Query/Query" -> answer(query(request.text("queryCriteria") ?: request.text("query") ?: request.text("filter"), request, user))
            key == "Ams/Query/QueryRunById" -> {
                val id = request.text("queryId") ?: request.text("id")
                val saved = (store.read("Ams/Query/SavedQueries") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.firstOrNull { it.text("id") == id }
                saved?.let { answer(query(it.text("query"), request, user)) } ?: failure("Unknown query $id.")
            }
            key == "General/Comments/ByActivityIds" -> {
                val wanted = values(request["activityIds"])
                answer(JsonObject(wanted.associateWith { id -> JsonArray(store.list("General/Comments").filter { it.text("activityId") == id }) }))
            }
            parts != null -> upload(area, service, method, request, parts)
            method.startsWith("Download") -> download(area, service, request)
            store.read(key) != null -> answer(select(store.read(key)!!, request))
            else -> records(area, service, method, request, user)
        }
    }

    /** A session for the user of a sign-in service token (or of a token of the map stand-in). */
    private fun signIn(request: JsonObject): Reply {
        val accessToken = request.text("accessToken")
        val userName = accessToken?.let { store.find("oauthtokens", it)?.text("userName") ?: server.store("map").token(it)?.text("userName") }
            ?: return failure("The sign-in token is not valid.")
        // The session token carries its user's login name and employee id in its second segment (base64 JSON).
        val user = store.list("users").firstOrNull { it.text("userName").equals(userName, true) }
        val payload = JsonObject(mapOf("loginName" to JsonPrimitive(userName), "employeeSid" to (user?.get("employeeSid") ?: JsonNull)))
        fun segment(value: JsonElement) = Base64.getUrlEncoder().withoutPadding().encodeToString(value.toString().toByteArray())
        val id = "${segment(JsonObject(mapOf("typ" to JsonPrimitive("session"))))}.${segment(payload)}.${UUID.randomUUID()}"
        val token = store.issueToken(JsonObject(mapOf("userName" to JsonPrimitive(userName))), token = id)
        return answer(JsonObject(mapOf("token" to token["id"]!!)))
    }

    /** The records of a service, and what Create/Add, Update/SetResult/Move and Delete/Remove do to them. */
    private fun records(area: String, service: String, method: String, request: JsonObject, user: JsonObject?): Reply {
        val key = "$area/$service/$method"
        val name = (ALIASES["$area/$service"] ?: "$area/$service") + if ("Entit" in method) "Entity" else ""
        val idField = idField(name)
        val many = key in LIST_REPLIES || (method.startsWith("Add") && method.endsWith("s"))
        fun shaped(record: JsonObject) = if (many) JsonArray(listOf(record)) else record
        return when {
            key == "Ams/Inspection/AddEntity" -> {
                store.put(name, JsonObject(request + (idField to nextId(name, idField))), idField)
                store.find("Ams/Inspection", request.text("inspectionId").orEmpty(), idField("Ams/Inspection"))?.let { answer(it) } ?: failure("Unknown inspection.")
            }
            key == "General/Comments/Add" -> answer(store.put(name, JsonObject(request + mapOf(
                idField to nextId(name, idField), "comments" to (request["comment"] ?: JsonNull),
                "authorName" to JsonPrimitive(user?.text("fullName")), "dateCreated" to JsonPrimitive(LocalDateTime.now().withNano(0).toString()),
            )), idField))
            // the server gives an added labor cost the employee's sid, one cost for each employee
            key.startsWith("Ams/LaborCost/Add") -> answer(JsonArray(values(request["employeeSids"]).map { sid ->
                store.put(name, JsonObject(request + mapOf(idField to nextId(name, idField), "laborSid" to JsonPrimitive(sid.toInt()))), idField)
            }))
            method.startsWith("Create") || method.startsWith("Add") ->
                answer(shaped(store.put(name, JsonObject(request + (idField to nextId(name, idField))), idField)))
            method.startsWith("Update") || method.startsWith("SetResult") || method == "Move" -> {
                // a work order's move names it by its workOrderSId
                val id = request.text(idField) ?: request.text(idField.removeSuffix("Id") + "SId") ?: return failure("The request names no $idField.")
                val record = store.patch(name, id, request, idField) ?: return failure("No record $id.")
                answer(if (method == "Move") JsonObject(request.filterKeys { it in setOf("x", "y", "z") }) else shaped(record))
            }
            method.startsWith("Delete") || method.startsWith("Remove") -> {
                val ids = request.values.firstOrNull { it is JsonArray }?.let(::values) ?: listOfNotNull(request.text(idField))
                val deleted = ids.associateWith { store.delete(name, it, idField) }
                answer(when {
                    method.endsWith("Costs") -> JsonObject(deleted.mapValues { JsonPrimitive(it.value) })
                    method.startsWith("Remove") -> JsonArray(deleted.filterValues { it }.keys.map(::JsonPrimitive))
                    method.endsWith("Attachments") -> JsonPrimitive("")
                    key == "Pll/CaseRelDocs/Delete" -> JsonNull
                    else -> JsonPrimitive(deleted.values.any { it })
                })
            }
            // a code list (a method asked with no request) without data of its own is empty
            request.isEmpty() -> answer(JsonArray(emptyList()))
            // a request's plain "ids" (or "items") are the ids of the records
            else -> answer(select(JsonArray(store.list(name)), JsonObject(request.mapKeys { (key) -> if (key == "ids" || key == "items") "${idField}s" else key })))
        }
    }

    /** An uploaded attachment: the record of its "data" part, and its "file" part kept as it is. */
    private fun upload(area: String, service: String, method: String, request: JsonObject, parts: Map<String, Pair<String?, ByteArray>>): Reply {
        val name = "$area/$service"
        val idField = idField(name)
        val id = nextId(name, idField)
        val file = parts["file"] ?: return failure("The upload has no file.")
        store.writeBytes("$name/${id.content}", file.second)
        // the server takes the field names of the data in any case; they are kept as its records name them (lower-case first letter)
        val fields = request.mapKeys { (key) -> key.replaceFirstChar(Char::lowercaseChar) }
        val record = store.put(name, JsonObject(fields + mapOf(idField to id, "attachment" to JsonPrimitive(file.first ?: id.content))), idField)
        return answer(if ("$area/$service/$method" in LIST_REPLIES) JsonArray(listOf(record)) else record)
    }

    /** The file of the record that the request names by id. */
    private fun download(area: String, service: String, request: JsonObject): Reply {
        val name = "$area/$service"
        val idField = idField(name)
        val ids = request.values.flatMap(::values)
        val record = store.list(name).firstOrNull { it.text(idField) in ids } ?: return notFound()
        return store.readBytes("$name/${record.text(idField)}")?.let { Reply(200, "", "application/octet-stream", it) } ?: notFound()
    }

    /**
     * Runs a query text, e.g. `WorkOrder(SubmitToSid = 12 AND Status IN ('OPEN','HOLD'))`, over the
     * records of its entity: the records whose fields (named in any case) hold the values; sorted
     * and cut as the request asks.
     */
    private fun query(text: String?, request: JsonObject, user: JsonObject?): JsonObject {
        val entity = text?.substringBefore('(')?.trim().orEmpty()
        val conditions = text?.substringAfter('(', "")?.substringBeforeLast(')')?.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE))
            ?.filter { it.isNotBlank() }.orEmpty()
        fun value(word: String) = word.trim().removeSurrounding("'").let { if (it.equals("CurrentUserId()", true)) user?.text("userId").orEmpty() else it }
        fun JsonObject.field(name: String) = entries.firstOrNull { it.key.equals(name, true) }?.value?.let { (it as? JsonPrimitive)?.content }
        var found = store.list(QUERY_ENTITIES[entity] ?: return JsonObject(mapOf("results" to JsonArray(emptyList())))).filter { record ->
            conditions.all { condition ->
                val inList = Regex("(\\w+)\\s+IN\\s*\\((.*)\\)", RegexOption.IGNORE_CASE).matchEntire(condition.trim())
                if (inList != null) record.field(inList.groupValues[1]) in inList.groupValues[2].split(',').map(::value)
                else record.field(condition.substringBefore('=').trim()).equals(value(condition.substringAfter('=')), true)
            }
        }
        val sort = request.text("sort") ?: request.text("orderBy") ?: request.text("sortBy")
        if (!sort.isNullOrEmpty()) found = found.sortedWith(compareBy<JsonObject> { it.field(sort)?.toDoubleOrNull() }.thenBy { it.field(sort) })
        if (request.text("orderDesc") == "true" || request.text("sortingDescending") == "true") found = found.reversed()
        val size = (request.text("count") ?: request.text("max") ?: request.text("pageSize"))?.toIntOrNull() ?: found.size
        val first = request.text("start")?.toIntOrNull()?.minus(1) ?: request.text("pageNumber")?.toIntOrNull()?.let { (it - 1) * size } ?: 0
        return JsonObject(mapOf("results" to JsonArray(found.drop(maxOf(first, 0)).take(size))))
    }

    /** The id field of a collection: `id` where its first record has one, else the first field whose name ends in Id. */
    private fun idField(name: String) = store.list(name).firstOrNull()?.keys?.let { keys -> "id".takeIf { it in keys } ?: keys.firstOrNull { it.endsWith("Id") } } ?: "id"

    /** The next id of a collection, of the kind (number or text) its ids are. */
    private fun nextId(name: String, idField: String): JsonPrimitive {
        val ids = store.list(name).mapNotNull { it[idField] as? JsonPrimitive }
        val next = (ids.mapNotNull { it.content.toLongOrNull() }.maxOrNull() ?: 0L) + 1
        return if (ids.firstOrNull()?.isString == true) JsonPrimitive(next.toString()) else JsonPrimitive(next)
    }

    private fun answer(value: JsonElement?) =
        ok(JsonObject(mapOf("status" to JsonPrimitive(0), "value" to (value ?: JsonNull))))

    private fun failure(message: String) = ok(JsonObject(mapOf(
        "status" to JsonPrimitive(1),
        "errorMessages" to JsonArray(listOf(JsonObject(mapOf("code" to JsonPrimitive("StandIn"), "displayText" to JsonPrimitive(message))))),
    )))

    companion object {
        /** Services whose records are another service's. */
        val ALIASES = mapOf("Pll/Case" to "Pll/CaseObject")

        /** Writes whose answer is a list of the records. */
        val LIST_REPLIES = setOf(
            "Ams/WorkOrder/Create", "Ams/WorkOrder/CreateFromCase", "Ams/WorkOrder/CreateFromInspection", "Ams/WorkOrder/CreateFromParent",
            "Ams/WorkOrder/CreateFromServiceRequest", "Ams/ServiceRequest/CreateFromEntities", "Ams/Tasks/Add", "Ams/Tasks/Update",
            "Pll/CaseRelDocs/Add", "Pll/CaseRelDocs/AddTaskRelDoc",
        )

        /** The records a query's entity runs over. */
        val QUERY_ENTITIES = mapOf(
            "WorkOrder" to "Ams/WorkOrder", "Inspection" to "Ams/Inspection", "ServiceRequest" to "Ams/ServiceRequest",
            "CaseObject" to "Pll/CaseObject", "CaseTask" to "Pll/CaseTask", "CaseViolation" to "Pll/CaseViolations",
        )
    }
}

/** The texts of a value or of a list of values. */
private fun values(element: JsonElement?): List<String> = when (element) {
    is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
    is JsonPrimitive -> listOfNotNull(element.takeIf { it !is JsonNull }?.content)
    else -> emptyList()
}

/**
 * What a method's data or a service's records answer for a request: a list keeps the records whose
 * id fields hold the request's ids (its fields named ...Id, ...Ids, ...Sid, ...Sids that the records
 * have); a map keeps the entries of the requested ids, or answers the list of the request's codeType;
 * an empty list of ids keeps none; anything else is answered as it is.
 */
private fun select(data: JsonElement, request: JsonObject): JsonElement {
    val ids = request.filterKeys { key -> listOf("Id", "Ids", "Sid", "Sids").any { key.endsWith(it) } }
        .filter { (_, value) -> values(value).isNotEmpty() || value is JsonArray }.mapValues { values(it.value) }
        .filterKeys { key -> data !is JsonArray || data.any { it is JsonObject && (key in it || key.removeSuffix("s") in it) } }
    return when (data) {
        is JsonArray -> JsonArray(data.filter { record ->
            record !is JsonObject || ids.all { (key, wanted) -> (record.text(key) ?: record.text(key.removeSuffix("s"))) in wanted }
        })
        is JsonObject -> request.text("codeType")?.let { data[it] ?: JsonArray(emptyList()) }
            ?: if (ids.isEmpty()) data else JsonObject(data.filterKeys { it in ids.values.flatten() })
        else -> data
    }
}

/** The parts of a multipart form: name to (file name, bytes). */
private fun multipart(call: Call): Map<String, Pair<String?, ByteArray>> {
    val boundary = call.header("Content-Type")!!.substringAfter("boundary=").substringBefore(';').trim('"')
    val text = String(call.bytes, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1).dropLast(1).mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n")
        // names are quoted only where they need it
        val name = Regex("\\bname=(\"([^\"]*)\"|[^;\\s]+)").find(head)?.groupValues?.let { it[2].ifEmpty { it[1] } } ?: return@mapNotNull null
        val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        name to (fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }.toMap()
}
