/*
 * Serializable wrapper that carries a single required Long id field.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class DomainItemDelete(
    val id: Long
)
