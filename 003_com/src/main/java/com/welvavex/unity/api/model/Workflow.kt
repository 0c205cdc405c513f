/*
 * Serializable workflow record holding an id, an active flag, optional metadata and stage
 * definitions.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * When decoding, properties without defaults must be present, even the nullable description and
 * version.
 */
@Serializable
data class Workflow(
    var id: String,
    var active: Boolean,
    var description: String?,
    var version: Int?,
    val initialStatus: String? = null,
    val linkedEntityId : String? = null,
    var stageDefinitions: List<StageDefinition>? = null,
    val associatedResourceIds: List<String> = listOf()
)
