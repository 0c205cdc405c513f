/*
 * Serializable weather condition; any field missing from input decodes to null.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class Condition(
    val text: String? = null,
    val icon: String? = null,
    val code: String? = null,
)
