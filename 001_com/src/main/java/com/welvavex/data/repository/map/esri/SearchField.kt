/*
 * Holds one searchable field decoded from JSON. All three keys are required strings, so decoding
 * fails if any is missing, and exactMatch is read as text, not a boolean.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchField(
    @SerialName("name") val name: String,
    @SerialName("exactMatch") val exactMatch: String,
    @SerialName("type") val type: String
)
