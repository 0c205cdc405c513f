package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

/**
 * The error object that describes the failure.
 * @param code The error code.
 * @param messageCode The error code within the service.
 * @param message The error message.
 * @param details The error details.
 */
@Serializable
data class WebMapApiError(
    val code: Int,
    val messageCode: String? = null,
    val message: String,
    val details: List<String>? = null
)
