/*
 * Serializable holder for an optional Search, which decodes to null when absent.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

@Serializable
data class Viewing(
    val search: Search? = null,
)
