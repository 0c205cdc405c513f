/*
 * Serializable holder for nullable maximum and minimum temperatures in both Celsius and
 * Fahrenheit.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class XWTemperature(
    val maxC: Double?,
    val maxF: Double?,
    val minC: Double?,
    val minF: Double?
)
