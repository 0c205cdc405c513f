package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A feature type (subtype) of a layer definition; id is the value of the layer's typeIdField.
 */
@Serializable
data class LayerType(
    val id: JsonElement? = null,
    val name: String? = null,
    val domains: JsonObject? = null,
    val templates: List<JsonObject>? = null,
)
