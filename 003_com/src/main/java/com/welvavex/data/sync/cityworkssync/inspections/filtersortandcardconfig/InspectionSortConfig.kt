/*
 * Exposes one shared SortConfigData for inspections, created when the companion is first loaded,
 * with its labels resolved at that time.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.data.sync.cityworkssync.common.CommonSortOptions
import com.welvavex.data.sync.cityworkssync.common.SortConfigData
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Defines the sorting configuration for the Inspections domain item type.
 */
class InspectionSortConfig {

    companion object {
        /**
         * The two ID columns use the alphanumeric comparer with their own labels, while the other
         * entries reuse the common start-date, status, priority and distance options.
         */
        val config = SortConfigData(
            listOf(
                CommonSortOptions.inspectionStartDate,
                CommonSortOptions.status,
                CommonSortOptions.priority,
                CommonSortOptions.distance,
                CommonSortOptions.alphanumericSort(
                    "facility_Id",
                    text(SharedRes.strings.facility_id)
                ),
                CommonSortOptions.alphanumericSort("level_Id", text(SharedRes.strings.level_id)),
            )
        )
    }
}
