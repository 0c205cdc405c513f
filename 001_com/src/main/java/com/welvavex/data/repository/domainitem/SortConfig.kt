/*
 * Serializable holder for sort options; when the list is absent, it stays null rather than empty.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

@Serializable
data class SortConfig(
    val sortableAttributes: List<SortOption>? = null
)
