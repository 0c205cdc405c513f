/*
 * Serializable model of one summary period, holding only its XWTemperature value.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class XWConditionsSummaryPeriod(
    val temp: XWTemperature,
)
