/*
 * Serializable record of level, resolution and scale; absent fields decode as zero.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

@Serializable
data class Lod(
    val level: Int=0,
    val resolution: Double=0.0,
    val scale: Double=0.0
)
