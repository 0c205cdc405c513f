/*
 * Serializable request body carrying two identifiers and form field values as JSON elements, empty
 * by default.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PostFormRequest(
    val linkedEntityId: String,
    val formDefinitionId: String,
    val values: Map<String, JsonElement> = emptyMap()
)
