/*
 * Describes a map layer for kotlinx.serialization, keeping drawing info and templates as raw JSON
 * objects while types decode into LayerType.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so decoding still succeeds when a field is missing; absent scales
 * become 0.0.
 */
@Serializable
data class LayerDefinition(
    val drawingInfo: JsonObject? = null,
    val definitionExpression: String? = null,
    val minScale: Double = 0.0,
    val maxScale: Double = 0.0,
    val templates: List<JsonObject>? = null,
    val types: List<LayerType>? = null,
    val typeIdField: String? = null)
