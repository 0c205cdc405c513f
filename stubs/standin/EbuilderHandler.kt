/*
 * Stand-in for the ebuilder server ("ebuilder", the organisation address of an e-Builder
 * organisation) and its GIS service, as the ebuilder API client stubs call them: the REST api under
 * ws/ebRestAPI.svc/ (sign-in with the user's password or a sign-in service token, accounts and
 * their agreements, configuration and roles, projects, workflow types and instances: start, submit,
 * copy, action sections, field options, dynamic grid rows, documents and folders, cost
 * commitments) and the GIS service under api/geolocation/ (locations, the user's maps).
 * Every call but the sign-in carries a security token it issued; where the account asks for a
 * verification code, the sign-in's token opens only the code's call, which issues the session's token.
 * Data: <data>/ebuilder/<collection>.json: users (password, accountIds, mfaCode), accounts, agreements
 * (accountId, acceptedBy), configs (id = account id), roles (userId, accountId), projects (accountId;
 * the fields of a project and of its details), projectstatuses, workflowtypes (projectId), workflows
 * (the instances: projectId, workflowTypeId, createdBy, inCourtOf), workflowtemplates (the details a
 * started instance begins with, by workflowTypeId), workflowdetails (by workflowInstanceId),
 * fieldoptions, lookupoptions, listoptions (fieldId, workflowTypeId), fielddependencies (processId),
 * signatures (id = instance id), folders, documents (their files in files/, by objectId), commitments
 * (projectId, with lineItems), commitmentitems (instanceId), locations, maps; oauthtokens (sign-in
 * service tokens it takes, token as id, userName); tokens keeps the tokens it issued, submissions
 * the last submit of each instance (id = instance id).
 */
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

class EbuilderHandler(server: StandInServer) : StandInHandler {
    override val prefix = "ebuilder"
    private val store = server.store("ebuilder")

    override fun handle(call: Call): Reply? {
        val path = call.path
        return when {
            path.take(2) == listOf("ws", "ebRestAPI.svc") -> rest(call, path.drop(2))
            path.take(2) == listOf("api", "geolocation") -> store.token(call.bearer)?.takeIf { it.text("mfaPending") != "true" }?.let { gis(call, path.drop(2)) } ?: refused()
            else -> null
        }
    }

    private fun rest(call: Call, path: List<String>): Reply? {
        fun at(method: String, pattern: String) = if (call.method == method) path.match(pattern) else null
        if (at("POST", "authenticate") != null) return authenticate(call)
        if (at("POST", "authenticate/sso") != null) {
            val signIn = store.find("oauthtokens", call.body.trim()) ?: return authError("Invalid sign-in token.")
            return session(user(signIn.text("userName")) ?: return authError("Unknown user."), call.query["accountId"])
        }
        at("POST", "users/*/accounts/*/mfa")?.let { (userId, accountId) ->
            val pending = store.token(call.bearer)?.takeIf { it.text("mfaPending") == "true" && it.text("userId") == userId && it.text("accountId") == accountId }
                ?: return authError("The security token is missing or has expired.")
            val user = store.find("users", userId)
            // The code checked is the fixed mfaCode of the user's data and works at every sign-in,
            // whereas a verification code is normally issued anew for each sign-in.
            if (user == null || user.text("mfaCode") != call.query["code"]) return authError("Invalid verification code.")
            store.delete("tokens", pending.text("id").orEmpty())
            return session(user, accountId, mfaDone = true)
        }
        val token = store.token(call.bearer)?.takeIf { it.text("mfaPending") != "true" }
            ?: return authError("The security token is missing or has expired.")
        val body = call.json

        at("POST", "users/*/accounts/*/logout")?.let { store.delete("tokens", token.text("id").orEmpty()); return Reply(200, "") }
        at("GET", "users/*/accounts/*/agreements")?.let { (userId, accountId) ->
            return ok(JsonArray(store.list("agreements").filter { it.text("accountId") == accountId && userId !in accepted(it) }))
        }
        at("POST", "users/*/accounts/*/agreements/*/accept")?.let { (userId, _, agreementId) ->
            val agreement = store.find("agreements", agreementId) ?: return notFound()
            store.put("agreements", JsonObject(agreement + ("acceptedBy" to JsonArray((accepted(agreement) + userId).map(::JsonPrimitive)))))
            return Reply(200, "true", "text/plain")
        }
        at("GET", "users/*/accounts")?.let { (userId) ->
            val mine = store.find("users", userId)?.let { references(it, "accounts")?.second }.orEmpty()
            return ok(JsonArray(page(call, store.list("accounts").filter { it.text("id") in mine && it.has(call.query["search"]) })))
        }
        at("GET", "users/*/accounts/*/config")?.let { (_, accountId) -> return ok(store.find("configs", accountId)) }
        at("GET", "users/*/accounts/*/roles")?.let { (userId, accountId) ->
            return ok(JsonArray(store.list("roles").filter { it.text("userId") == userId && it.text("accountId") == accountId }))
        }
        at("GET", "users/*/accounts/*/projects")?.let { (_, accountId) ->
            return ok(JsonArray(page(call, projects(accountId).filter { project ->
                absentOr(call.query["statusId"]) { project.text("statusId") == it } && project.has(call.query["search"])
            })))
        }
        at("GET", "users/*/accounts/*/projects/details")?.let { (_, accountId) -> return ok(JsonArray(page(call, projects(accountId)))) }
        at("GET", "users/*/accounts/*/projectstatuses")?.let { return ok(JsonArray(store.list("projectstatuses"))) }
        at("GET", "users/*/projects/*")?.let { (_, projectId) -> return ok(store.find("projects", projectId)) }
        at("GET", "users/*/projects/*/image")?.let { (_, projectId) ->
            return store.find("projects", projectId)?.text("image")?.let { store.readBytes(it) }?.let { Reply(200, "", "image/png", it) } ?: notFound()
        }
        at("GET", "users/*/projects/*/workflowtypes")?.let { (_, projectId) ->
            return ok(JsonArray(store.list("workflowtypes").filter { it.text("projectId") == projectId }))
        }
        at("GET", "users/*/accounts/*/workflows/inmycourt")?.let { (userId, accountId) ->
            val projects = projects(accountId).map { it.text("id") }
            return ok(JsonArray(store.list("workflows").filter { instance ->
                instance.text("projectId") in projects && userId in references(instance, "inCourtOf")?.second.orEmpty() && instance.has(call.query["search"])
            }))
        }
        at("GET", "users/*/projects/*/workflowtypes/*/workflows")?.let { (userId, projectId, typeId) ->
            return ok(JsonArray(page(call, store.list("workflows").filter { instance ->
                instance.text("projectId") == projectId && instance.text("workflowTypeId") == typeId && instance.has(call.query["search"]) &&
                    (call.query["status"] != "pi" || instance.text("createdBy") == userId)
            })))
        }
        at("GET", "users/*/projects/*/workflows/*")?.let { (_, _, instanceId) -> return ok(details(instanceId)) }
        at("GET", "users/*/projects/*/workflowtypes/*/start")?.let { (userId, projectId, typeId) ->
            val template = store.find("workflowtemplates", typeId, "workflowTypeId") ?: JsonObject(mapOf("workflowTypeId" to JsonPrimitive(typeId)))
            return ok(newInstance(template, userId, projectId, typeId))
        }
        at("POST", "users/*/projects/*/workflows")?.let { return (body as? JsonObject)?.let { ok(submit(it)) } }
        at("POST", "users/*/projects/*/workflows/actionsection")?.let {
            val posted = body as? JsonObject ?: return null
            val stored = details(posted.text("workflowInstanceId").orEmpty())
                ?: store.find("workflowtemplates", posted.text("workflowTypeId").orEmpty(), "workflowTypeId")
            return ok(JsonObject(posted + ("actions" to (stored?.get("actions") ?: posted["actions"] ?: JsonArray(emptyList())))))
        }
        at("POST", "users/*/projects/*/workflows/*/copy")?.let { (userId, projectId, instanceId) ->
            val source = (body as? JsonObject) ?: details(instanceId) ?: return notFound()
            return ok(newInstance(source, userId, projectId, source.text("workflowTypeId").orEmpty()))
        }
        at("GET", "users/*/projects/*/workflows/*/signature")?.let { (_, _, instanceId) -> return ok(store.find("signatures", instanceId)) }
        at("GET", "users/*/projects/*/workflowtypes/*/fields/*/options")?.let { (_, _, typeId, fieldId) ->
            return ok(JsonArray(options("fieldoptions", typeId, fieldId).flatMap { (it["options"] as? JsonArray).orEmpty() }))
        }
        at("GET", "users/*/projects/*/workflowtypes/*/fields/*/lookupoptions")?.let { (_, _, typeId, fieldId) ->
            return ok(JsonArray(options("lookupoptions", typeId, fieldId)
                .filter { option -> absentOr(call.query["parentValue"]) { option.text("parentValue") == it } }
                .flatMap { (it["options"] as? JsonArray).orEmpty() }))
        }
        at("GET", "users/*/projects/*/workflowtypes/*/fields/*/listoptions")?.let { (_, _, typeId, fieldId) ->
            return ok(options("listoptions", typeId, fieldId).firstOrNull() ?: JsonObject(emptyMap()))
        }
        at("GET", "users/*/accounts/*/projects/*/processes/*/fielddependencies")?.let { (_, _, projectId, processId) ->
            return ok(JsonArray(store.list("fielddependencies").filter { it.text("processId") == processId && absentOr(it.text("projectId")) { p -> p == projectId } }))
        }
        path.match("users/*/accounts/*/workflows/*/grids/*/rows")?.let { (_, _, instanceId, grid) ->
            return gridRows(call.method, instanceId, grid, (body as? JsonArray).orEmpty().mapNotNull { it as? JsonObject })
        }
        at("GET", "users/*/projects/*/folders/*")?.let { (_, projectId, folderId) -> return ok(folder(projectId, folderId, 1)) }
        at("GET", "users/*/projects/*/folders/*/hierarchy")?.let { (_, projectId, folderId) -> return ok(folder(projectId, folderId, Int.MAX_VALUE)) }
        at("PUT", "users/*/projects/*/documents/*/name")?.let { (_, _, fileId) ->
            return store.patch("documents", fileId, JsonObject(mapOf("name" to JsonPrimitive(call.query["name"]))), "objectId")?.let { Reply(200, "") } ?: notFound()
        }
        at("PUT", "users/*/projects/*/documents/*")?.let { (_, _, fileId) ->
            val description = (body as? JsonObject)?.get("description") ?: JsonNull
            return store.patch("documents", fileId, JsonObject(mapOf("description" to description)), "objectId")?.let { Reply(200, "") } ?: notFound()
        }
        at("GET", "users/*/projects/*/documents/*/content")?.let { (_, _, fileId) ->
            return store.readBytes(fileId)?.let { Reply(200, "", "application/octet-stream", it) } ?: notFound()
        }
        at("POST", "users/*/projects/*/folders/*/documents")?.let { (_, projectId, folderId) ->
            val fileName = call.query["fileName"].orEmpty()
            val objectId = UUID.randomUUID().toString()
            store.writeBytes(objectId, call.bytes)
            return ok(store.put("documents", buildJsonObject {
                put("objectId", objectId)
                put("name", fileName.substringBeforeLast('.'))
                put("extension", fileName.substringAfterLast('.', ""))
                put("description", call.query["description"])
                put("size", call.bytes.size)
                put("parentFolderId", folderId)
                put("projectId", projectId)
                put("lastModifiedDate", now())
            }, "objectId"))
        }
        at("GET", "users/*/projects/*/commitments")?.let { (_, projectId) ->
            return ok(JsonArray(store.list("commitments").filter { commitment ->
                commitment.text("projectId") == projectId && absentOr(call.query["workflowTypeId"]) { commitment.text("workflowTypeId") == null || commitment.text("workflowTypeId") == it }
            }))
        }
        at("GET", "users/*/projects/*/commitments/*")?.let { (_, _, commitmentId) -> return ok(store.find("commitments", commitmentId)) }
        at("GET", "users/*/projects/*/workflows/*/commitmentitems")?.let { (_, _, instanceId) ->
            return ok(JsonArray(store.list("commitmentitems").filter { it.text("instanceId") == instanceId }))
        }
        at("PUT", "users/*/projects/*/workflows/*/commitments/*/items")?.let { (_, _, instanceId, commitmentId) ->
            // kept as they are read back: the sent type, lineItemID, unitPrice and unitQuantity are
            // the item's commitmentItemId, dynamicLineItemId, unitCost and units
            val items = (body as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { item ->
                val id = item.text("lineItemID")?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
                JsonObject(item - listOf("type", "lineItemID", "unitPrice", "unitQuantity", "lineNumber", "commitmentJobID") + mapOf(
                    "id" to JsonPrimitive(id), "instanceId" to JsonPrimitive(instanceId), "commitmentId" to JsonPrimitive(commitmentId),
                    "commitmentItemId" to (item["type"] ?: JsonNull), "dynamicLineItemId" to JsonPrimitive(id),
                    "unitCost" to (item["unitPrice"] ?: JsonNull), "units" to (item["unitQuantity"] ?: JsonNull),
                ))
            }
            store.write("commitmentitems", JsonArray(store.list("commitmentitems").filter { it.text("instanceId") != instanceId } + items))
            return Reply(200, "")
        }
        return null
    }

    private fun gis(call: Call, path: List<String>): Reply? {
        val body = call.json as? JsonObject
        return when {
            path == listOf("locations") && call.method == "GET" -> ok(JsonArray(store.list("locations").filter {
                it.text("entityId") == call.query["entityId"] && absentOr(call.query["entityType"]) { type -> it.text("entityType") == type }
            }))
            path == listOf("locations") && call.method == "POST" && body != null -> {
                val id = (store.list("locations").mapNotNull { it.text("id")?.toLongOrNull() }.maxOrNull() ?: 0L) + 1
                store.put("locations", JsonObject(body + ("id" to JsonPrimitive(id))))
                Reply(200, id.toString())
            }
            path.size == 2 && path[0] == "locations" && call.method == "PUT" && body != null ->
                if (store.find("locations", path[1]) == null) notFound()
                else { store.put("locations", JsonObject(body + ("id" to JsonPrimitive(path[1].toLong())))); Reply(200, "") }
            path.size == 3 && path[0] == "users" && path[2] == "maps" && call.method == "GET" ->
                ok(JsonArray(store.list("maps").filter { map -> references(map, "users")?.second?.contains(path[1]) ?: true }))
            else -> null
        }
    }

    private fun user(userName: String?) = store.list("users").firstOrNull { it.text("userName").equals(userName, true) }

    /** The password of an authorisation header "<application>:<password in base64>". */
    private fun password(call: Call) = call.header("Authorization")?.substringAfterLast(':')
        ?.let { runCatching { Base64.getDecoder().decode(it.trim()).decodeToString() }.getOrNull() }

    /** authenticate?userName&accountId: the user's password in the authorisation header. */
    private fun authenticate(call: Call): Reply {
        val user = user(call.query["userName"])
        if (user == null || user.text("password") == null || user.text("password") != password(call)) return authError("Invalid username or password.")
        if (user.text("locked") == "true") return authError("The user account is locked.")
        return session(user, call.query["accountId"])
    }

    /**
     * A session of the user in the account: its tokens or, where the account asks for a code, first
     * a token that only the verification call takes (for [MFA_LIFETIME] seconds).
     */
    private fun session(user: JsonObject, accountId: String?, mfaDone: Boolean = false): Reply {
        val account = accountId?.let { store.find("accounts", it) }
        val mfa = !mfaDone && account?.text("mfaRequired") == "true"
        val fields = mapOf("userId" to JsonPrimitive(user.text("id")), "accountId" to JsonPrimitive(accountId))
        val token = store.issueToken(JsonObject(if (mfa) fields + ("mfaPending" to JsonPrimitive(true)) else fields), if (mfa) MFA_LIFETIME else LIFETIME)
        return ok(buildJsonObject {
            put("userId", user.text("id"))
            put("accountId", accountId)
            put("securityToken", token.text("id").orEmpty())
            // The refresh and offline tokens are fresh random text that is never stored, so no
            // call here ever takes them back, although a refresh token exists to be exchanged
            // later for a new security token.
            put("refreshToken", if (mfa) "" else UUID.randomUUID().toString())
            put("offlineToken", if (mfa) "" else UUID.randomUUID().toString())
            put("securityTokenExpiration", (token.text("expires")?.toLongOrNull() ?: 0L) * 1000)
            put("isMfaRequired", mfa)
            put("hasPendingAgreements", store.list("agreements").any { it.text("accountId") == accountId && user.text("id") !in accepted(it) })
        })
    }

    private fun authError(detail: String) = Reply(401, buildJsonObject {
        put("title", "Unauthorized")
        put("detail", detail)
        put("status", 401)
    }.toString())

    private fun accepted(agreement: JsonObject) = references(agreement, "acceptedBy")?.second.orEmpty()

    private fun projects(accountId: String) = store.list("projects").filter { it.text("accountId") == accountId }

    private fun details(instanceId: String) = store.find("workflowdetails", instanceId, "workflowInstanceId")

    private fun options(name: String, typeId: String, fieldId: String) =
        store.list(name).filter { it.text("fieldId") == fieldId && it.text("workflowTypeId") == typeId }

    /** A new draft instance of a workflow type, from [source] (the type's template, or the instance copied). */
    private fun newInstance(source: JsonObject, userId: String, projectId: String, typeId: String): JsonObject {
        val instanceId = UUID.randomUUID().toString()
        val type = store.find("workflowtypes", typeId)
        val details = store.put("workflowdetails", JsonObject(source - "id" + mapOf(
            "workflowInstanceId" to JsonPrimitive(instanceId), "workflowTypeId" to JsonPrimitive(typeId), "instanceStatus" to JsonPrimitive("DRAFT"),
        )), "workflowInstanceId")
        store.put("workflows", buildJsonObject {
            put("id", instanceId)
            put("name", type?.text("name"))
            put("projectId", projectId)
            put("workflowTypeId", typeId)
            put("workflowType", type ?: JsonNull)
            put("workflowStatus", "DRAFT")
            put("createdBy", userId)
            put("dateCreated", now())
        })
        return details
    }

    /**
     * Keeps what was submitted in submissions (by instance id); a draft becomes active, and its
     * instance takes its status. Answers the instance's details with its sections as it keeps them
     * (a new instance's from its type's template), not the sections posted.
     */
    private fun submit(posted: JsonObject): JsonObject {
        val instanceId = posted.text("workflowInstanceId")?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val stored = details(instanceId) ?: store.find("workflowtemplates", posted.text("workflowProcessKey").orEmpty(), "workflowTypeId")?.let { JsonObject(it - "id") }
        val status = (posted.text("instanceStatus") ?: stored?.text("instanceStatus"))?.takeIf { it != "DRAFT" } ?: "ACTIVE"
        store.put("submissions", JsonObject(posted + ("id" to JsonPrimitive(instanceId))))
        val details = store.put("workflowdetails", JsonObject(stored.orEmpty() + mapOf(
            "workflowInstanceId" to JsonPrimitive(instanceId), "instanceStatus" to JsonPrimitive(status),
        )), "workflowInstanceId")
        store.patch("workflows", instanceId, JsonObject(mapOf("workflowStatus" to JsonPrimitive(status))))
        return details
    }

    /** Adds (POST), replaces (PUT) or removes (DELETE) rows of the instance's dynamic grid; answers the grid's section. */
    private fun gridRows(method: String, instanceId: String, grid: String, rows: List<JsonObject>): Reply? {
        val details = details(instanceId) ?: return notFound()
        var section: JsonObject? = null
        val keys = listOf("mainSections", "sections", "customSections", "tabs")
        val changed = JsonObject(details + keys.mapNotNull { key ->
            val sections = details[key] as? JsonArray ?: return@mapNotNull null
            key to JsonArray(sections.map { element ->
                val current = element as? JsonObject
                if (current == null || current.text("dynamicGridName") != grid) return@map element
                val held = (current["dynamicGridRows"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                val ids = rows.mapNotNull { it.text("rowId") }
                val result = when (method) {
                    "POST" -> held + rows.mapIndexed { i, row ->
                        JsonObject(row + mapOf("rowId" to JsonPrimitive(row.text("rowId")?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()),
                            "order" to JsonPrimitive(held.size + i)))
                    }
                    "PUT" -> held.map { old -> rows.firstOrNull { it.text("rowId") == old.text("rowId") } ?: old }
                    "DELETE" -> held.filter { it.text("rowId") !in ids }
                    else -> return null
                }
                JsonObject(current + ("dynamicGridRows" to JsonArray(result))).also { section = it }
            })
        })
        store.put("workflowdetails", changed, "workflowInstanceId")
        return section?.let { ok(it) } ?: notFound()
    }

    /** A folder with its files and, [depth] levels down, its child folders. */
    private fun folder(projectId: String, folderId: String, depth: Int): JsonObject? {
        val folder = store.find("folders", folderId, "folderId")?.takeIf { it.text("projectId") == projectId } ?: return null
        val children = if (depth <= 0) emptyList() else store.list("folders").filter { it.text("parentFolderId") == folderId }
            .mapNotNull { if (depth > 1) folder(projectId, it.text("folderId").orEmpty(), depth - 1) else it }
        return JsonObject(folder + mapOf(
            "files" to JsonArray(store.list("documents").filter { it.text("parentFolderId") == folderId }),
            "childFolders" to JsonArray(children),
        ))
    }

    companion object {
        const val LIFETIME = 3600L
        const val MFA_LIFETIME = 300L
        const val PAGE_SIZE = 50
    }
}

/** The path's words at the `*` of [pattern], or null when the path has another shape. */
private fun List<String>.match(pattern: String): List<String>? {
    val words = pattern.split('/')
    if (words.size != size) return null
    return words.indices.mapNotNull { i -> if (words[i] == "*") this[i] else if (words[i] == this[i]) null else return null }
}

/** True where [value] is absent, else the [test] of it. */
private fun absentOr(value: String?, test: (String) -> Boolean) = value.isNullOrEmpty() || test(value)

/** Whether a name, subject, description or number holds the searched text. */
private fun JsonObject.has(search: String?) =
    search.isNullOrEmpty() || listOf("name", "subject", "description", "number").any { text(it)?.contains(search, true) == true }

/** One page (from 1; page 0 is the first too) of `pageSize` items (50 when not given), where the call asks for a page. */
private fun page(call: Call, items: List<JsonObject>): List<JsonObject> {
    val page = call.query["page"]?.toIntOrNull() ?: return items
    val size = call.query["pageSize"]?.toIntOrNull() ?: EbuilderHandler.PAGE_SIZE
    return items.drop((maxOf(page, 1) - 1) * size).take(size)
}

private fun now() = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
