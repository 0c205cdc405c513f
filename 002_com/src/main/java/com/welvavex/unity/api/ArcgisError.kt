/*
 * Serializable ArcGIS error holding a numeric code and message text.
 */
package com.welvavex.unity.api

import kotlinx.serialization.Serializable

@Serializable
data class ArcgisError(val code: Int, val message: String)
