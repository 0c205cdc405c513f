/*
 * Maps one searchable layer entry from JSON.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id or field; subLayer may be omitted and stays null.
 */
@Serializable
data class SearchLayer(
    @SerialName("id")
    val id: String,
    @SerialName("field")
    val field: Field,
    @SerialName("subLayer")
    val subLayer: Int? = null
)
