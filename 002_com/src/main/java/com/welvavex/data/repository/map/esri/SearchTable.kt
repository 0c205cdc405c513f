/*
 * Kotlinx-serializable record pairing a string id with one Field value.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

@Serializable
data class SearchTable(
    val id: String,
    val field: Field
)
