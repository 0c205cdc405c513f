/*
 * Serializable key with an optional list of strings that defaults to null.
 */
package com.welvavex.data.repository.ebuilder.workflows

import kotlinx.serialization.Serializable

@Serializable
data class Badge(
    val key: String,
    val values: List<String>? = null,
)
