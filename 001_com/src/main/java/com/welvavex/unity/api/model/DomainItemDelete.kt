/*
 * Serializable model whose encoded form holds only a Long id.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class DomainItemDelete(
    val id: Long
)
