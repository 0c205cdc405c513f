/*
 * Serializable record holding a field's name, exact-match string and type.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

@Serializable
data class Field(
    val name: String,
    val exactMatch: String,
    val type: String
)
