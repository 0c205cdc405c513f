package com.welvavex.data.repository.ebuilder.workflows

import kotlinx.serialization.Serializable

/**
 * key and values are required; decoding throws if one is absent. The fallback texts default to null.
 */
@Serializable
data class Title(
    val key: String,
    val values: List<String>,
    val fallbackText: String? = null,
    val alternateFallbackText: String? = null,
)
