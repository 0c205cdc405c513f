package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Sub-filter of a filter
 * @param id Identifier for the sub-filter
 * @param text Display text for the sub-filter
 * @param isChecked Whether the sub-filter is checked
 */
@Serializable
data class SubFilterItem(
    @Contextual val id: Any?,
    val text: String?,
    val isChecked: Boolean = true
)
