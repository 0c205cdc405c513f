/*
 * Serializable spatial reference in which only wkid is required, and the nullable fields decode as
 * null when missing.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

@Serializable
data class SpatialReference(
    val latestWkid: Int? = null,
    val wkid: Int,
    val wkt: String? = null,
    val wkt2: String? = null
)
