/*
 * Decodes one layer entry of a JSON map description into a tree, where each layer may nest child
 * layers of the same type and popup settings stay raw JSON.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding fails without id, title or layerType; a missing opacity becomes 0.0 and a missing
 * visibility becomes true.
 */
@Serializable
class OperationalLayer(
    @SerialName("id")
    val id: String,
    @SerialName("title")
    val title: String,
    @SerialName("opacity")
    val opacity: Double = 0.0,
    @SerialName("layerType")
    val layerType: String,
    @SerialName("url")
    val url: String? = null,
    @SerialName("itemId")
    val itemId: String? = null,
    @SerialName("visibility")
    val visibility: Boolean = true,
    @SerialName("layers")
    val layers: List<OperationalLayer>? = null,
    @SerialName("popupInfo")
    val popupInfo: JsonObject? = null,
    @SerialName("layerDefinition")
    val layerDefinition: LayerDefinition? = null
)
