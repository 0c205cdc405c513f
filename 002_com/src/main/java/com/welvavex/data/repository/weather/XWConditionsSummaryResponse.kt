/*
 * Serializable summary response whose periods decode as an empty list when the field is absent.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class XWConditionsSummaryResponse(
    val periods: List<XWConditionsSummaryPeriod> = emptyList(),
)
