package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.util.operations.InstantSerializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class FilterOption(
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
     * This function determines if a filter is a "Just This User" filter.
     * A "Just This User" filter has only one checked subFilterItem (the current user),
     * or no checked items when the user is not in the list and so cannot be checked.
     *
     * @param userId The ID of the current user.
     * @return True if it is a "Just This User" filter, false otherwise.
     */
    fun isJustThisUserSelected(userId: String): Boolean {
        // A null or empty subFilterItems skips the loop and leaves these defaults, so the result
        // is true.
        var userIsSelected = false
        var userIsAssignable = false
        var checkedCount = 0
        subFilterItems?.toMutableSet()?.forEach {
            if (it.isChecked) {
                checkedCount++
            }
            // With the user checked and one other item unchecked, checkedCount is 1 and the result
            // is true. If the other item is also checked, checkedCount is 2 and the result is
            // false.
            if (userId == it.id) {
                userIsAssignable = true
                // If several items share userId, the last one iterated sets userIsSelected.
                userIsSelected = it.isChecked
            }
        }

        // There should be a maximum of one checked user
        // The user can either be checked, or not possible to check because it is not assignable
        // In both cases, we need to return true
        return userIsSelected && checkedCount == 1 || (!userIsAssignable && checkedCount == 0)
    }
}
