/*
 * Serializable model holding one list of linked entity IDs, which must be present because it has
 * no default.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchFormsRequest(
    val linkedEntityId: List<String>
)
