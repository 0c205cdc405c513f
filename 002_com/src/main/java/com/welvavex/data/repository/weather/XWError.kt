/*
 * Serializable error pairing a code with a description; both fields must be present to decode.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class XWError(
    val code: String,
    val description: String,
)
