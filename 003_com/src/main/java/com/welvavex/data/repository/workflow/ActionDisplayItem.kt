/*
 * Holds one workflow action as shown to the user; convertToActionDisplayItem fills every field
 * from an Action row, and only an action type of "Unsupported" sets isSupported false.
 */
package com.welvavex.data.repository.workflow

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class ActionDisplayItem(
    val id: String,
    val type: String? = null,
    val description: String,
    val sortOrder: Int,
    val isSupported: Boolean = true,
    val skipValidation: Boolean = false,
    val requiresConnection: Boolean = false,
    val requiresSignature: Boolean = false,
    val toStatusId: String? = null
)
