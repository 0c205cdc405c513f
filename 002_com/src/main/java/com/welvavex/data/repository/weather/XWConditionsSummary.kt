/*
 * Decoded weather conditions summary that builds low/high temperature display strings in
 * Fahrenheit and Celsius from the first period of the first response.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class XWConditionsSummary(
    val success: Boolean,
    val error: XWError? = null,
    val response: List<XWConditionsSummaryResponse> = emptyList()
) {
    /**
     * Null when response or its periods list is empty, so both strings below become null.
     */
    private val summary: XWConditionsSummaryPeriod? = response.firstOrNull()?.periods?.firstOrNull()
    /**
     * With minF 50 and maxF 70 this gives "50°L / 70°H".
     */
    val temperatureHighLowF: String? = summary?.temp?.let { "${it.minF}°L / ${it.maxF}°H" }
    val temperatureHighLowC: String? = summary?.temp?.let { "${it.minC}°L / ${it.maxC}°H" }
}
