/*
 * Adapts JSON for ChildAttributeData so that every top-level field of a flat object becomes one
 * map entry, with the generated serializer reading the rebuilt element. Encoding is not
 * overridden, so written output keeps the nested wrapper.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

object ChildAttributeDataSerializer : JsonTransformingSerializer<ChildAttributeData>(ChildAttributeData.serializer()) {
    // Wraps the incoming flat object under a "values" key to match ChildAttributeData's shape.
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // Decoding fails here if the incoming element is not a JSON object.
        val jsonObject = element.jsonObject
        val converted = mutableMapOf<String, JsonElement>()

        // Copies each entry unchanged, so nested values stay raw JSON elements.
        for ((key, value) in jsonObject) {
            converted[key] = value
        }

        return buildJsonObject {
            put("values", JsonObject(converted))
        }
    }
}
