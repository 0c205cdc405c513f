/*
 * Serializable group record; any field missing from input falls back to an empty string or zero.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AttributeDisplayGroup (
    var id: String = "",
    var description: String = "",
    var sortOrder: Long = 0,
    var formDefinitionId: String = ""
)
