/*
 * Serializable filter definition that holds a column, display text, dropdown or sub-filter
 * choices, a value or date range, and selection flags. Its one method reads only the sub-filter
 * items to decide whether a given user alone is selected.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.util.operations.InstantSerializer
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FilterOption(
    val groupKey: GroupedFilterOptionKey? = null,
    val columnName: String? = null,
    val displayName: String? = null,
    val description: String? = null,
    val spinnerItems: List<FilterDropdownItem>? = null,
    val subFilterItems: Set<SubFilterItem>? = null,
    val fieldType: FieldType? = null,
    val value: String? = null,
    @Serializable(with = InstantSerializer::class)
    val fromDate: Instant? = null,
    @Serializable(with = InstantSerializer::class)
    val toDate: Instant? = null,
    val dateQuickFilter: String? = null,
    val isFilterSingleSelection: Boolean? = null,
    val hasOnDemandOptions: Boolean? = null,
    val isEditable: Boolean = true
) {

    /**
     * True when the given user is the only checked sub-filter item, or when the user
     * is not among the items and nothing is checked.
     */
    fun isJustThisUserSelected(userId: String): Boolean {
        var userIsSelected = false
        var userIsAssignable = false
        var checkedCount = 0

        // A null set skips the loop, so checkedCount stays 0 and the user is not assignable, which
        // makes the result true.
        subFilterItems?.toMutableSet()?.forEach {
            if (it.isChecked) checkedCount++
            if (userId == it.id) {
                userIsAssignable = true
                // If several items share the id, the last one visited decides.
                userIsSelected = it.isChecked
            }
        }

        // Example: items u1 checked and u2 unchecked, with userId u1, give checkedCount 1 and
        // true. UserId u3 with no item checked also gives true.
        return (userIsSelected && checkedCount == 1) || (!userIsAssignable && checkedCount == 0)
    }
}
