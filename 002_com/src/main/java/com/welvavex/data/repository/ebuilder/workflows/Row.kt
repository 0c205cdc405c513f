/*
 * Serializable key paired with a required, non-null list of string values.
 */
package com.welvavex.data.repository.ebuilder.workflows

import kotlinx.serialization.Serializable

@Serializable
data class Row(
    val key: String, val values: List<String>
)
