package com.welvavex.unity.api

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Only decoding is changed; on encoding the String is still written as a quoted JSON string, not
 * as raw JSON.
 */
object JsonAsStringSerializer : JsonTransformingSerializer<String>(tSerializer = String.serializer()) {
    // Keeps any JSON value as its raw JSON text in a String
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // The text is compact JSON, and string values keep their quotes: {"a": 1} becomes {"a":1}
        // and "x" becomes "\"x\"".
        return JsonPrimitive(value = element.toString())
    }
}
