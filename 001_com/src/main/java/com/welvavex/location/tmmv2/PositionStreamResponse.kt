/*
 * Serializable payload giving a position stream's format, address and port; each may be null.
 */
package com.welvavex.location.tmmv2

import kotlinx.serialization.Serializable

@Serializable
data class PositionStreamResponse(
    val format: String?,
    val address: String?,
    val port: Int?
)
