/*
 * Serializable pairing of one resource id with its workflow ids; missing workflowIds decode as an
 * empty list.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowAssociation(
    val resourceId: String,
    val workflowIds: List<String> = emptyList()
)
