package com.welvavex.workitems

import com.welvavex.ProgramTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll

/**
 * The program after the field user's login and the sync that follows it: the org stand-in's
 * applications, types, forms and work items are in the user's databases. [prepare] adds test
 * data to the stand-in first.
 */
abstract class WorkItemProgramTest : ProgramTest() {

    open fun prepare() {}

    @BeforeAll
    fun loginAndSync() {
        // The map server's layer is not what these tests are about: it is served without a token.
        putRecord("map", "services", "arcgis/rest/services/Assets/FeatureServer/0", "secured" to false)
        prepare()
        val login = run("login demo field.user Field#2024").single()
        assertTrue(!login.startsWith("error") && login != "null", login)
        val sync = run("config-sync").single()
        assertTrue(sync.endsWith("COMPLETE"), sync)
    }

    /** The internal id of the work item with this title in the output of `items`. */
    fun itemId(items: String, title: String): Long =
        Regex("""(-?\d+) ${Regex.escape(title)}""").find(items)?.groupValues?.get(1)?.toLong() ?: error("no $title in $items")
}

/** Adds [fields] to the stand-in's record of [collection] with this id (or adds a new record). */
fun ProgramTest.putRecord(server: String, collection: String, id: Any, vararg fields: Pair<String, Any?>) {
    val store = standIn.store(server)
    // A record not yet stored starts with only its id. For example, id 11 gives {"id":11} and id
    // "34" gives {"id":"34"}.
    val old = store.find(collection, id.toString()) ?: JsonObject(mapOf("id" to json(id)))
    // Map plus means fields put later win over stored fields of the same name.
    store.put(collection, JsonObject(old + fields.associate { (k, v) -> k to json(v) }))
}

/**
 * Any value not matched here, a String included, becomes its toString text, and map keys are
 * turned into strings the same way.
 */
private fun json(value: Any?): JsonElement = when (value) {
    is JsonElement -> value
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    null -> JsonNull
    is List<*> -> JsonArray(value.map { json(it) })
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
    else -> JsonPrimitive(value.toString())
}
