/*
 * Builds reusable SortOption entries, each pairing a column key with a display label and two
 * sort-direction labels resolved from SharedRes strings. The four predefined options are created
 * once, when the object is first accessed. The two factory methods build further options on
 * demand, using the same argument order.
 */
package com.welvavex.data.sync.cityworkssync.common

import com.welvavex.data.repository.domainitem.SortOption
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import dev.icerock.moko.resources.StringResource

object CommonSortOptions {
    /**
     * The column key differs from the property name; the Z-to-A label fills the descending slot
     * and A-to-Z the ascending one.
     */
    val status: SortOption = SortOption("work_order_status", text(SharedRes.strings.status),text(SharedRes.strings.filter_description_z_to_a),text(SharedRes.strings.filter_description_a_to_z))
    /**
     * Uses the same display and direction labels as projectedStartDate, but sorts on the
     * "prjStartDate" column.
     */
    val inspectionStartDate: SortOption = createSortOption(
                "prjStartDate",
                SharedRes.strings.projected_start_date_time,
                SharedRes.strings.filter_option_date_created_description_first,
                SharedRes.strings.filter_option_date_created_description_last)
    val projectedStartDate: SortOption = createSortOption(
                "projStartDate",
                SharedRes.strings.projected_start_date_time,
                SharedRes.strings.filter_option_date_created_description_first,
                SharedRes.strings.filter_option_date_created_description_last)
    val priority: SortOption = SortOption(
                "priority",
                text(SharedRes.strings.priority),
                text(SharedRes.strings.sort_direction_high_to_low),
                text(SharedRes.strings.sort_direction_low_to_high)
        )
    fun createSortOption(
        columnName: String,
        displayNameRes: StringResource,
        descendingDescriptionRes: StringResource,
        ascendingDescriptionRes: StringResource
    ): SortOption {
        return SortOption(
            columnName,
            text(displayNameRes),
            text(descendingDescriptionRes),
            text(ascendingDescriptionRes)
        )
    }

    /**
     * Takes an already-resolved display name rather than a resource, and fixes the direction
     * labels to Z-to-A (descending) and A-to-Z (ascending), as status does.
     */
    fun alphanumericSort(columnName: String, displayName: String): SortOption {
        return SortOption(
            columnName,
            displayName,
            text(SharedRes.strings.filter_description_z_to_a),
            text(SharedRes.strings.filter_description_a_to_z)
        )
    }
}
