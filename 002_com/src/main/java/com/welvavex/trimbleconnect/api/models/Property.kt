/*
 * Serializable named property whose value stays as untyped JSON, tagged with an integer type.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Property(
    val name: String,
    val value: JsonElement,
    val type: Int,
)
