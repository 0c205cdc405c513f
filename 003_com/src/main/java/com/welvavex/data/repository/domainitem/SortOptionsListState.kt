/*
 * Holds one sort option's column, labels and direction, whether it is selected, and whether its
 * direction may change.
 */
package com.welvavex.data.repository.domainitem

data class SortOptionsListState(
    val columnName: String = "",
    val displayName: String = "",
    val descendingDescription: String = "",
    val ascendingDescription: String = "",
    val isAscending: Boolean = false,
    val isSelected: Boolean = false,
    val allowDirectionChange: Boolean = true
)
