/*
 * Serializable model of a form response whose field values stay as raw JSON elements, keyed by
 * string.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding fails if any property except values is missing; a missing values decodes as an empty
 * map.
 */
@Serializable
data class PostFormResponse(
    val id: String,
    val creationDate: String,
    val lastUpdateDate: String,
    val linkedEntityId: String,
    val formDefinitionId: String,
    val values: Map<String, JsonElement> = emptyMap(),
)
