/*
 * Holds a key with its list of string values, decodable via kotlinx.serialization.
 */
package com.welvavex.data.repository.ebuilder.workflows

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so both must be present when decoding.
 */
@Serializable
data class Subtitle(
    val key: String,
    val values: List<String>,
)
