/*
 * A serializable dropdown choice: its value, its shown text, and whether it is the default.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

@Serializable
data class FilterDropdownItem(val value: String, val displayValue: String,val isDefaultValue:Boolean)
