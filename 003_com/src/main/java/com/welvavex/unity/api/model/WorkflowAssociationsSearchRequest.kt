/*
 * Serializable wrapper for a list of resource ids, required when decoding since it has no default.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowAssociationsSearchRequest(
    val resourceIds: List<String>
)
