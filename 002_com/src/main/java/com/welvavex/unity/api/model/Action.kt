/*
 * Models an action record with a required id and optional details.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Absent fields default to null, except toStatusId to -1 and singleFormOnly to false.
 */
@Serializable
data class Action(
    var id: Long,
    var type: String? = null,
    var description: String? = null,
    var classification: Long? = null,
    var active: Int? = null,
    var sortOrder: Int? = null,
    var toStatusId: Long? = -1,
    var singleFormOnly: Boolean? = false,
    var formDefinitions: List<FormDefinition>? = null,
)
