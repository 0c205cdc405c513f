/*
 * Describes one action for display, with its sort position and flags for support, validation
 * skipping, connectivity and signature needs.
 */
package com.welvavex.data.repository.workflow

data class ActionDisplayItem(
    val id: String,
    val type: String? = null,
    val description: String,
    val sortOrder: Int,
    val isSupported: Boolean = true,
    val skipValidation: Boolean = false,
    val requiresConnection: Boolean = false,
    val requiresSignature: Boolean = false
)
