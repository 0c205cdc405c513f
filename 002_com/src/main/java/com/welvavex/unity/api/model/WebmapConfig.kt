/*
 * Serializable web map settings; only webMapId must be present, while layers and title default to
 * null.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class WebmapConfig(
    var layers: List<WebmapLayer>? = null,
    var webMapId: String,
    var webMapTitle: String? = null,
)
