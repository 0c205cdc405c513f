/*
 * Serializable ArcGIS response whose JSON must carry an error object.
 */
package com.welvavex.unity.api

import kotlinx.serialization.Serializable

@Serializable
data class ArcgisResponse(
    val error: ArcgisError
)
