package com.welvavex.data.repository.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The whole-day summary of a forecast day; only the high and low temperatures are read.
 */
@Serializable
data class Day(
    @SerialName("maxtemp_f")
    val maxtempF: Double? = null,
    @SerialName("mintemp_f")
    val mintempF: Double? = null,
    @SerialName("maxtemp_c")
    val maxtempC: Double? = null,
    @SerialName("mintemp_c")
    val mintempC: Double? = null,
)
