/*
 * Serializable dropdown entry holding a stored value, its shown text and a default flag.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

@Serializable
data class FilterDropdownItem(
    val value: String,
    val displayValue: String,
    val isDefaultValue: Boolean,
)
