/*
 * Describes one dropdown option; isChecked is mutable and part of data-class equality, so toggling
 * it changes equals and hashCode.
 */
package com.welvavex.data.repository.attributedefinition

data class CustomFieldDropdownItem(
    val value: Any?,
    val columnName: String = "",
    val displayValue: String?,
    val defaultValue: Boolean?,
    var isChecked: Boolean = false
)
