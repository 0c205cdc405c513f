/*
 * Carries a nullable count and total, serialized under the JSON keys "Count" and "Total".
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both default to null, so absent keys decode without error.
 */
@Serializable
data class CountTotalValueModel(
    @SerialName("Count")
    val count: Double? = null,

    @SerialName("Total")
    val total: Double? = null
)
