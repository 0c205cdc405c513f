/*
 * Serializable record in which only stageDefinitions has a default, so decoding may omit it.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Workflow(
    var id: Long,
    var active: Int,
    var description: String?,
    var version: Int,
    var stageDefinitions: List<StageDefinition>? = null

)
