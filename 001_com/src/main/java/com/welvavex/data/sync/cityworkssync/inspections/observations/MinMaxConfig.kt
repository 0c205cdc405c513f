/*
 * Serializable optional type with min and max bounds; absent fields decode as null.
 */
package com.welvavex.data.sync.cityworkssync.inspections.observations

import kotlinx.serialization.Serializable

@Serializable
data class MinMaxConfig(
    val Type: String? = null,
    val Min: Double? = null,
    val Max: Double? = null
)
