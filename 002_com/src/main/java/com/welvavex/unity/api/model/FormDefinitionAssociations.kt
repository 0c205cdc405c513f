/*
 * A serializable pairing of one resource id with the form definition ids linked to it.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class FormDefinitionAssociations(
    val resourceId: String,
    val formDefinitionIds: List<String>
)
