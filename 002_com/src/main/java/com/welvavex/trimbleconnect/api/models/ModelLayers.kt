/*
 * Pairs an optional model id with its Layer list; missing fields decode as null.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ModelLayers(
    val modelId: String? = null,
    val layers: List<Layer>? = null
)
