package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

/**
 * Sort option configuration
 * @param columnName Name of the column to sort by
 * @param displayName Display name for the option
 * @param descendingDescription Description for descending sort
 * @param ascendingDescription Description for ascending sort
 */
@Serializable
data class SortOption(
    val columnName: String? = null,
    val displayName: String? = null,
    val descendingDescription: String? = null,
    val ascendingDescription: String? = null
)
