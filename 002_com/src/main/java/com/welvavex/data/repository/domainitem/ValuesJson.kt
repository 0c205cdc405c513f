package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Represents a JSON object containing arbitrary key-value pairs under the `valuesMap` field.
 */
@Serializable
data class ValuesJson(
    val valuesMap: Map<String?, JsonElement?>? = null
)
