/*
 * Describes one sort column as serializable data: its labels, current direction, and whether the
 * user may flip it.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

@Serializable
data class SortOption(
    val columnName: String? = null,
    val displayName: String? = null,
    val descendingDescription: String? = null,
    val ascendingDescription: String? = null,
    val isAscending: Boolean = false,
    val allowDirectionChange: Boolean = true
)
