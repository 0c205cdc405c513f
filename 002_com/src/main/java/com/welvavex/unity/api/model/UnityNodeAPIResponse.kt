/*
 * Serializable generic envelope with nullable data list, error string and linked data, all
 * defaulting to null.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class UnityNodeAPIResponse<T>(
    var data: List<T>? = null,
    var error: String? = null,
    var linked: UnityNodeAPILinkedData? = null
)
