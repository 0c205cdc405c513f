package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class Script(
        var language: String? = null,
        var content: String? = null,
        var sortOrder: Int = 0,
        var isExecuteBefore: Boolean = true,
        // TODO - why is this scriptChain field really
        // here?
        var scriptChain: Long = 0,
)
