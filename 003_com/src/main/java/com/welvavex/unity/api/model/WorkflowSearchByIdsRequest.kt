/*
 * Serializable request body whose workflow ids are serialized under the single key id.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowSearchByIdsRequest(val id: List<String>)
