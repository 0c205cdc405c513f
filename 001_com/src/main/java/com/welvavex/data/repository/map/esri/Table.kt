/*
 * Serializable table with required id, title and url; layerDefinition becomes null when absent.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

@Serializable
data class Table(
    val id: String,
    val title: String,
    val url: String,
    val layerDefinition: LayerDefinition? = null
)
