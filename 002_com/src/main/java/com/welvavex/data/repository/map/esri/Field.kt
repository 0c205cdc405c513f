/*
 * Serializable record of three required strings; decoding fails when name, exactMatch or type is
 * absent.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Field(
    @SerialName("name")
    val name: String,
    @SerialName("exactMatch")
    val exactMatch: String,
    @SerialName("type")
    val type: String
)
