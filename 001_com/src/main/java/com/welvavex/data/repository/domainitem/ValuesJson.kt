/*
 * Serializable wrapper around a nullable map of raw JSON elements keyed by nullable strings.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ValuesJson(
    val valuesMap: Map<String?, JsonElement?>? = null,
)
