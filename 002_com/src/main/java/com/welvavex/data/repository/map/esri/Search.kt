/*
 * Holds search settings read from JSON by kotlinx.serialization; absent layer and table lists stay
 * null.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take these defaults, so an empty object yields an enabled search.
 */
@Serializable
data class Search(
    @SerialName("enabled")
    val enabled: Boolean = true,
    @SerialName("disablePlaceFinder")
    val disablePlaceFinder: Boolean = true,
    @SerialName("hintText")
    val hintText: String = "Find address or place",
    @SerialName("layers")
    val layers: List<SearchLayer>? = null,
    @SerialName("tables")
    val tables: List<SearchTable>? = null
)
