package com.welvavex.data.repository.ebuilder.workflows

import kotlinx.serialization.Serializable

/**
 * All four fields are required; decoding throws if one is absent.
 */
@Serializable
data class Title(
    val key: String,
    val values: List<String>,
    val fallbackText: String,
    val alternateFallbackText: String,
)
