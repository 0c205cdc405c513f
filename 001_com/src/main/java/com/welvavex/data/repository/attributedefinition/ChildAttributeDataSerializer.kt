/*
 * Lets ChildAttributeData decode from a flat JSON object by moving every top-level key under one
 * values object, for example {"a":1} becomes {"values":{"a":1}}. Input that is not an object makes
 * jsonObject throw, and encoding is left untransformed.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

object ChildAttributeDataSerializer :
    JsonTransformingSerializer<ChildAttributeData>(ChildAttributeData.serializer()) {
    override fun transformDeserialize(element: JsonElement): JsonElement {
        val values = mutableMapOf<String, JsonElement>()
        return buildJsonObject {
            element.jsonObject.forEach { (key, value) ->
                values[key] = value
            }
            put("values", JsonObject(values))
        }
    }
}
