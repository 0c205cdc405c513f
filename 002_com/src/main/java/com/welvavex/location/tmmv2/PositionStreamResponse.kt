/*
 * Serializable stream endpoint carrying format, address and port, each of which may be null.
 */
package com.welvavex.location.tmmv2

import kotlinx.serialization.Serializable

@Serializable
data class PositionStreamResponse(
    val format: String?,
    val address: String?,
    val port: Int?
)
