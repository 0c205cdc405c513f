/*
 * Serializable record of three required strings; decoding fails if id, title or url is missing.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

@Serializable
data class Table(
    val id: String,
    val title: String,
    val url: String
)
