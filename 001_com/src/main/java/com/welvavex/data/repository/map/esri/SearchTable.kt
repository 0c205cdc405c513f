/*
 * Serializable pair of a table id and a SearchField, both required when decoding.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

@Serializable
data class SearchTable(
    val id: String,
    val field: SearchField
)
