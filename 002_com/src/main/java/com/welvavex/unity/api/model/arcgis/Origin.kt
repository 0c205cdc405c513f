/*
 * Serializable x/y coordinate pair; absent coordinates decode as 0.0.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

@Serializable
data class Origin(
    val x: Double=0.0,
    val y: Double=0.0
)
