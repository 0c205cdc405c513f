/*
 * One serialized forecast day; the JSON key "hour" fills hours, and absent keys stay null.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForecastDay(
    val day: Day? = null,
    @SerialName("hour") val hours: List<Hour>? = null
)
