/*
 * Serializable icon record; normal may be null yet, lacking a default, must be present.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Icon(
    var id: Int,
    var normal: String?
)
