/*
 * Serializable stage with id, version, and optional status and action list.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class StageDefinition(
    var id:String,
    var version: Int?,
    var status: String? = null,
    var actions:List<Action>? = null
)
