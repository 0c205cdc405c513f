/*
 * Serializable layer record whose defaults let decoding succeed when any field is absent.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class WebmapLayer(
    var id: String = "",
    var url: String = "",
    var childAsset: Boolean = false,
    var secured: Boolean = false
)
