/*
 * Describes one workflow action for display; it counts as supported and keeps validation unless
 * told otherwise.
 */
package com.welvavex.data.repository.workflow

data class ActionDisplayItem(
    val id: String,
    val type: String? = null,
    val description: String,
    val sortOrder: Int,
    val isSupported: Boolean = true,
    val skipValidation: Boolean = false
)
