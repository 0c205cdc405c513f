/*
 * Immutable row for a dialog list: name, id, drill-down flag, child count, selection.
 */
package com.welvavex.presenter.domainitem

data class DialogListContentItem(
    val itemName: String,
    val itemId: String,
    val showDrillDownArrow: Boolean = false,
    val childCounts: Long = 0,
    val isItemSelected: Boolean = false
)
