/*
 * Serializable current-weather record reading the last_updated_epoch key; absent means null.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CurrentWeatherData(
    @SerialName("last_updated_epoch")
    val lastUpdatedEpoch: Long? = null,
)
