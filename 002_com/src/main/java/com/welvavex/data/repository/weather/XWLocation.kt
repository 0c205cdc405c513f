/*
 * Pairs latitude and longitude as doubles, serialized with the field names lat and long.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class XWLocation(
    val lat: Double,
    val long: Double
)
