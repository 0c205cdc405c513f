/*
 * Wraps a serializable map of JSON elements and turns a key's primitive value into a plain Kotlin
 * value, returning objects and arrays unchanged.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

@Serializable
data class ValuesJson(
    val valuesMap: MutableMap<String?, JsonElement?>? = null,
) {

    fun getValueForKey(key: String): Any? {
        val element = valuesMap?.get(key)

        // if it is not a JsonPrimitive value, return element or null
        val primitive = element as? JsonPrimitive ?: return valuesMap?.get(key)
        // Branches are tried in order, so a quoted "42" stays the String "42" while an unquoted 42
        // becomes Long 42.
        val value = when {
            primitive.isString -> primitive.content
            primitive.longOrNull != null -> primitive.long
            primitive.intOrNull != null -> primitive.int
            primitive.doubleOrNull != null -> primitive.double
            primitive.floatOrNull != null -> primitive.float
            // Unquoted true or false fails every numeric parse and lands here; a JSON null matches
            // nothing and is returned as the primitive.
            primitive.booleanOrNull != null -> primitive.boolean
            else -> primitive
        }
        return value
    }
}
