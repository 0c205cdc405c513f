/*
 * Serializable token record; every field defaults to null, so any may be absent when decoded.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ArcGisToken(
    var token: String? = null,
    var expires: Long? = null,
    var ssl : Boolean? = null,
)
