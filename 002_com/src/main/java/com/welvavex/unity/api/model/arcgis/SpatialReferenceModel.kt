/*
 * Serializable holder for latestWkid, wkid and wkt, where absent keys decode as 0 or null.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

@Serializable
data class SpatialReferenceModel(
    val latestWkid: Long = 0,
    val wkid: Long = 0,
    val wkt: String? = null
)
