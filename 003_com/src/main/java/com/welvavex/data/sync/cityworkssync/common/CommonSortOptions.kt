/*
 * Builds the sort choices offered for synced items, each a SortOption pairing a column name with
 * localized labels for the field and for each sort direction. Two helper functions build options
 * from a column name and string resources. The shared vals are made either through those helpers
 * or by calling SortOption directly. Because they are object properties, their text() calls run
 * once, when the object is first used, and the resulting strings are kept.
 */
package com.welvavex.data.sync.cityworkssync.common

import com.welvavex.data.repository.domainitem.SortOption
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import dev.icerock.moko.resources.StringResource

object CommonSortOptions {

    /**
     * Labels the two directions A to Z and Z to A and passes no isAscending, so the SortOption
     * default applies.
     */
    fun alphanumericSort(columnName: String, displayName: String) =
        SortOption(
            columnName = columnName,
            displayName = displayName,
            descendingDescription = SharedRes.strings.filter_description_z_to_a.text(),
            ascendingDescription = SharedRes.strings.filter_description_a_to_z.text()
        )

    /**
     * Resolves each string resource with text() at call time; isAscending stays false unless a
     * caller passes true.
     */
    fun createSortOption(
        columnName: String,
        displayNameRes: StringResource,
        descendingDescriptionRes: StringResource,
        ascendingDescriptionRes: StringResource,
        isAscending: Boolean = false
    ): SortOption {
        return SortOption(
            columnName = columnName,
            displayName = displayNameRes.text(),
            descendingDescription = descendingDescriptionRes.text(),
            ascendingDescription = ascendingDescriptionRes.text(),
            isAscending = isAscending
        )
    }

    val projectedStartDate = createSortOption(
        columnName = "projStartDate",
        displayNameRes = SharedRes.strings.projected_start_date_time,
        descendingDescriptionRes = SharedRes.strings.filter_option_date_created_description_first,
        ascendingDescriptionRes = SharedRes.strings.filter_option_date_created_description_last,
        isAscending = false
    )

    /**
     * Shares the display label and direction texts with projectedStartDate but sorts on the
     * prjStartDate column instead.
     */
    val inspectionStartDate = createSortOption(
        columnName = "prjStartDate",
        displayNameRes = SharedRes.strings.projected_start_date_time,
        descendingDescriptionRes = SharedRes.strings.filter_option_date_created_description_first,
        ascendingDescriptionRes = SharedRes.strings.filter_option_date_created_description_last,
        isAscending = false
    )

    /**
     * The only shared option here that starts ascending; the others pass false.
     */
    val status = SortOption(
        columnName = "work_order_status",
        displayName = SharedRes.strings.status.text(),
        descendingDescription = SharedRes.strings.filter_description_z_to_a.text(),
        ascendingDescription = SharedRes.strings.filter_description_a_to_z.text(),
        isAscending = true,
    )

    val priority = SortOption(
        columnName = "priority",
        displayName = SharedRes.strings.priority.text(),
        descendingDescription = SharedRes.strings.sort_direction_high_to_low.text(),
        ascendingDescription = SharedRes.strings.sort_direction_low_to_high.text(),
        isAscending = false,
    )

    val recent: SortOption = createSortOption(
        columnName = "lastUpdated",
        displayNameRes = SharedRes.strings.filter_option_date_last_opened,
        descendingDescriptionRes = SharedRes.strings.filter_option_date_created_description_first,
        ascendingDescriptionRes = SharedRes.strings.filter_option_date_created_description_last,
        isAscending = false
    )

    /**
     * Descending is labelled closest first and ascending closest last; the final positional false
     * fills the SortOption parameter that follows isAscending.
     */
    val distance = SortOption(
        columnName = "__distance",
        displayName = SharedRes.strings.distance.text(),
        descendingDescription = SharedRes.strings.closest_first.text(),
        ascendingDescription = SharedRes.strings.closest_last.text(),
        isAscending = false,
        false)
}
