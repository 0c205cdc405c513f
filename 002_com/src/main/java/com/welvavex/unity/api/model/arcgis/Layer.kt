/*
 * Holds one layer's identity, geometry type, visibility and scale range as a kotlinx-serializable
 * record.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key fills in false, an empty string
 * or 0 instead of failing.
 */
@Serializable
data class Layer(
    val defaultVisibility: Boolean = false,
    val geometryType: String = "",
    val id: Int = 0,
    val maxScale: Int = 0,
    val minScale: Int = 0,
    val name: String = "",
    val parentLayerId: Int = 0,
    val type: String = ""
)
