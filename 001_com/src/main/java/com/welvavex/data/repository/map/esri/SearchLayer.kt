/*
 * Pairs a layer id with a SearchField nested under the JSON key "field". The subLayer key may be
 * absent, and then it decodes to null.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchLayer(
    @SerialName("id") val id: String,
    @SerialName("field") val field: SearchField,
    @SerialName("subLayer") val subLayer: Int? = null
)
