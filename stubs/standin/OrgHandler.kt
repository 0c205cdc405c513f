/*
 * Stand-in for the program's own server ("org": the organisation's server address that the
 * directory answers), as the program's UnityApi, TokenApi and UnityOAuthAPI call it: its token
 * service (unity/tokens checks a user account's name and password; unity/login/oauth-callback
 * trades a sign-in service token for one), the pull of domain items (unity/domainitems) and the
 * configuration records of its api/ in that api's shape, {data, linked}.
 * Data: <data>/org/<collection>.json, e.g. useraccounts (with a `password`), persons, usergroups,
 * organisationalunits, applications, domainitemtypes, workflows, stagedefinitions, actions,
 * domainitemclassifications, formdefinitions, attributedefinitions, globalparameters, maplayers,
 * mapservices, domainitems; oauthtokens lists the sign-in service tokens it takes (token as id,
 * userName); tokens keeps the tokens it issued.
 */
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.UUID

class OrgHandler(private val server: StandInServer) : StandInHandler {
    override val prefix = "org"
    private val store = server.store("org")

    override fun handle(call: Call): Reply? {
        val path = call.path
        if (path == listOf("unity", "tokens") && call.method == "POST") return login(call)
        if (path == listOf("unity", "login", "oauth-callback")) return signInExchange(call)
        val token = store.token(call.bearer) ?: return refused()
        return when {
            path == listOf("unity", "domainitems") && call.method == "POST" -> pullDomainItems(call)
            path.firstOrNull() == "api" && call.method == "GET" -> api(call, path.drop(1), token)
            else -> null
        }
    }

    /** The user account with this name, when it is active. */
    private fun account(userName: String?) = store.list("useraccounts")
        .firstOrNull { it.text("userName").equals(userName, true) && it.text("active") == "1" }

    /** unity/tokens: a token for the account whose name and password (and tenant, where it has one) the payload gives. */
    private fun login(call: Call): Reply {
        val payload = call.json as? JsonObject ?: return refused(400, "no login payload")
        val account = account(payload.text("username"))
        val tenant = payload.text("tenant").orEmpty()
        if (account == null || account.text("password") != payload.text("password") ||
            (account.text("tenant") != null && tenant.isNotEmpty() && !account.text("tenant").equals(tenant, true))
        ) return refused(401, "Invalid username or password")
        return ok(issue(account, "password", tenant))
    }

    /** unity/login/oauth-callback: a token for the user that the sign-in service's bearer token was issued to. */
    private fun signInExchange(call: Call): Reply {
        val signIn = call.bearer?.let { store.find("oauthtokens", it) } ?: return refused()
        val state = call.query["state"].orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        if (signIn.text("idp") != null && signIn.text("idp") != state["idp"]) return refused()
        val account = account(signIn.text("userName")) ?: return refused()
        return ok(issue(account, "oauth", state["tenant"]))
    }

    /** A token in the shape the program reads: header, payload (UnityTokenPayload) and signature, base64url. */
    private fun issue(account: JsonObject, auth: String, tenant: String?): JsonObject {
        val now = System.currentTimeMillis() / 1000
        val payload = buildJsonObject {
            put("userName", account.text("userName"))
            put("exp", now + LIFETIME)
            put("iat", now)
            put("auth", auth)
            put("tenant", tenant ?: account.text("tenant"))
            account["subTenant"]?.let { put("subTenant", it) }
            put("roles", account["roles"] ?: JsonArray(emptyList()))
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val token = listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), UUID.randomUUID().toString())
            .joinToString(".") { encoder.encodeToString(it.encodeToByteArray()) }
        store.issueToken(JsonObject(mapOf("userId" to (account["id"] ?: JsonNull), "userName" to (account["userName"] ?: JsonNull))), LIFETIME, token)
        return buildJsonObject {
            put("token", token)
            put("expires", ((now + LIFETIME) * 1000).toString())
            put("subTenant", account["subTenant"] ?: JsonNull)
            put("subTenantRestricted", account["subTenantRestricted"] ?: JsonPrimitive(false))
        }
    }

    /**
     * unity/domainitems: the payload lists the items the program holds, with their versions; the
     * answer adds the active items it lacks, updates those with a newer version and deletes the
     * ones that are gone or no longer active.
     */
    private fun pullDomainItems(call: Call): Reply {
        val held = ((call.json as? JsonObject)?.get("workOrders") as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }.associate { it.text("id") to (it.text("version")?.toLongOrNull() ?: 0L) }
        val items = store.list("domainitems").filter { it.text("active") != "false" }
            .map { if (call.query["forms"] == "true") it else JsonObject(it - "forms") }
        val version = { item: JsonObject -> item.text("version")?.toLongOrNull() ?: 0L }
        return ok(buildJsonObject {
            put("add", JsonArray(items.filter { it.text("id") !in held }))
            put("update", JsonArray(items.filter { item -> held[item.text("id")]?.let { version(item) > it } == true }))
            put("delete", JsonArray(held.keys.filter { id -> items.none { it.text("id") == id } }
                .map { JsonObject(mapOf("id" to JsonPrimitive(it?.toLongOrNull() ?: 0L))) }))
        })
    }

    private fun api(call: Call, path: List<String>, token: JsonObject): Reply? = when {
        path == listOf("useraccounts", "@me", "applications") -> {
            val mine = store.find("useraccounts", token.text("userId").orEmpty())?.let { references(it, "applications")?.second }.orEmpty()
            nodeApiReply(call, store, store.list("applications").filter { it.text("id") in mine })
        }
        path.size == 3 && path[0] == "mapservices" && path[2] == "token" -> mapServiceToken(path[1])
        path.size == 1 -> nodeApiReply(call, store, records(path[0]))
        path.size == 2 -> records(path[0]).firstOrNull { it.text("id") == path[1] }?.let { nodeApiReply(call, store, listOf(it)) } ?: notFound()
        else -> null
    }

    /** The records of a collection as served: a user account's password stays on the server. */
    private fun records(name: String) = store.list(name).map { if (name == "useraccounts") JsonObject(it - "password") else it }

    /** api/mapservices/{id}/token: a token of the map server for the service's own user. */
    private fun mapServiceToken(id: String): Reply {
        val service = store.find("mapservices", id) ?: return notFound()
        val token = service.text("userName")?.let { server.store("map").issueToken(JsonObject(mapOf("userName" to JsonPrimitive(it)))).text("id") }
        return ok(JsonObject(mapOf("token" to JsonPrimitive(token))))
    }

    companion object {
        const val LIFETIME = 3600L
    }
}

/** Query words of the node api that are no record fields. */
private val NOT_FIELDS = setOf("include", "attributes", "exactAttributes", "filterBy", "f", "platform", "sync", "forms")

/** Collections whose name is not the include word itself. */
private val COLLECTIONS = mapOf(
    "groups" to "usergroups", "parent" to "usergroups", "visibleClassifications" to "domainitemclassifications",
    "relatedDomainItemTypes" to "domainitemtypes", "defaultActions" to "actions", "workflow" to "workflows",
    "categoryValue" to "categoryvalues", "geometryType" to "geometrytypes",
)

/** The ids in a query value: "12", "12,13", "[12, 13]" or ["12", "13"]. */
fun ids(text: String) = text.split('[', ']', ',', ' ', '"').filter { it.isNotEmpty() }

/**
 * The records that [item] names for the include word [word]: the field that holds their ids (the
 * word itself, or `<word>Ids`, `<word>Id`, and the same of the singular, e.g. `person`, `groupIds`,
 * `workflowId`), the ids, and whether it holds a list.
 */
fun references(item: JsonObject, word: String): Triple<String, List<String>, Boolean>? {
    val one = word.removeSuffix("s")
    return listOf(word, "${word}Ids", "${word}Id", "${one}Ids", "${one}Id", one).distinct().firstNotNullOfOrNull { field ->
        when (val value = item[field]) {
            is JsonArray -> value.takeIf { v -> v.all { it is JsonPrimitive && it !is JsonNull } }
                ?.let { Triple(field, it.map { id -> (id as JsonPrimitive).content }, true) }
            is JsonPrimitive -> value.takeIf { it !is JsonNull }?.let { Triple(field, listOf(it.content), false) }
            else -> null
        }
    }
}

private fun related(store: JsonStore, item: JsonObject, word: String, rest: List<List<String>>): Pair<Triple<String, List<String>, Boolean>, List<JsonObject>>? {
    val refs = references(item, word) ?: return null
    val records = refs.second.mapNotNull { store.find(COLLECTIONS[word] ?: word.lowercase(), it) }
    return refs to embed(store, records, rest)
}

private fun words(paths: List<List<String>>) = paths.filter { it.isNotEmpty() }.groupBy({ it.first() }, { it.drop(1) })

/** Puts into each item, under each include word, the records it names (a list where it names a list). */
private fun embed(store: JsonStore, items: List<JsonObject>, paths: List<List<String>>): List<JsonObject> {
    val words = words(paths)
    return items.map { item ->
        words.entries.fold(item) { current, (word, rest) ->
            val (refs, records) = related(store, current, word, rest) ?: return@fold current
            JsonObject(current + (word to if (refs.third) JsonArray(records) else records.firstOrNull() ?: JsonNull))
        }
    }
}

/** The linked section: per include word, the ids each item names (relations) and those records (models). */
private fun link(store: JsonStore, items: List<JsonObject>, paths: List<List<String>>): JsonObject =
    JsonObject(words(paths).mapValues { (word, rest) ->
        val relations = linkedMapOf<String, JsonElement>()
        val models = linkedMapOf<String, JsonElement>()
        items.forEach { item ->
            val (refs, records) = related(store, item, word, rest) ?: return@forEach
            relations[item.text("id").orEmpty()] = JsonArray(refs.second.map(::JsonPrimitive))
            records.forEach { models[it.text("id").orEmpty()] = it }
        }
        JsonObject(mapOf("relationKeys" to JsonArray(relations.keys.map(::JsonPrimitive)), "relations" to JsonObject(relations), "models" to JsonObject(models)))
    })

/** Whether the item's field [key] (or `<key>Id`, `<key>Ids`) holds one of the ids of [value]. */
private fun matches(item: JsonObject, key: String, value: String): Boolean {
    val field = item[key] ?: item["${key}Id"] ?: item["${key}Ids"] ?: return false
    val held = (field as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: listOfNotNull((field as? JsonPrimitive)?.content)
    return held.any { it in ids(value) }
}

/**
 * The answer of the node api (the org server's api/, the forms service's api/v1/): the [items]
 * that the query's fields select (`id=1,2`, `formDefinition=[10]`, `filterBy=name:X`), as
 * {data, linked}. `include` links the records each item names by id from the collection of each
 * word; a dotted word (`workflow.stageDefinitions`) puts the records of its later parts into the
 * linked records themselves, and the nested format (`Accept: ...; format=nested`) does so with every
 * word. `exactAttributes=true` keeps the fields of `attributes` alone.
 */
fun nodeApiReply(call: Call, store: JsonStore, items: List<JsonObject>): Reply {
    val conditions = call.query["filterBy"]?.split(',')?.map { it.substringBefore(':') to it.substringAfter(':') }.orEmpty()
    val selected = items.filter { item ->
        call.query.all { (key, value) -> key in NOT_FIELDS || matches(item, key, value) } &&
            conditions.all { (key, value) -> item.text(key) == value }
    }
    val includes = call.query["include"].orEmpty().split(',').filter { it.isNotBlank() }.map { it.split('.') }
    val nested = call.header("Accept")?.contains("format=nested") == true
    val attributes = call.query["attributes"]?.split(',')?.toSet()
    val data = (if (nested) embed(store, selected, includes) else selected)
        .map { item -> if (call.query["exactAttributes"] == "true" && attributes != null) JsonObject(item.filterKeys { it in attributes }) else item }
    return ok(buildJsonObject {
        put("data", JsonArray(data))
        if (!nested && includes.isNotEmpty()) put("linked", link(store, selected, includes))
    })
}
