/*
 * Holds a serializable Type with optional Min and Max bounds, each kept as a raw JSON primitive.
 */
package com.welvavex.data.sync.cityworkssync.inspections.observations

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class MinMaxConfig(
    val Type: String? = null,
    val Min: JsonPrimitive? = null,
    val Max: JsonPrimitive? = null
)
