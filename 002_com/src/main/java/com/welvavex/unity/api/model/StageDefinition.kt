/*
 * Holds a versioned stage tied to a domain item status; actions default to null when absent.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class StageDefinition(
    var id: Long,
    var domainItemStatusId: Long,
    var version: Int,
    var actions: List<Action>? = null
)
