/*
 * A JSON transformer for decoding ChildAttributeData. Before decoding, it nests the whole incoming
 * flat object under the key named after the values property. Encoding goes through the base
 * serializer unchanged.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

internal object ChildAttributeDataSerializer :
    JsonTransformingSerializer<ChildAttributeData>(
        ChildAttributeData.serializer(),
    ) {

    // Wraps all entries of the incoming object under a single "values" key.
    override fun transformDeserialize(element: JsonElement): JsonElement {
        val modifiedValues: MutableMap<String, JsonElement> = mutableMapOf()
        val transformedJson = buildJsonObject {
            // The jsonObject accessor throws IllegalArgumentException if the element is not a JSON
            // object.
            element.jsonObject.onEach { (key, value) ->
                modifiedValues.put(key = key, value = value)
            }
            // For example, {"a":1,"b":"x"} becomes {"values":{"a":1,"b":"x"}}.
            put(ChildAttributeData::values.name, JsonObject(modifiedValues))
        }
        return transformedJson
    }
}
