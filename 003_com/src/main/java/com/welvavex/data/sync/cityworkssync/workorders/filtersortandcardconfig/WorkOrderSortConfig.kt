/*
 * Holds the work order sort options as one SortConfigData in a companion object. It is built once,
 * when the class is first loaded.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

import com.welvavex.data.sync.cityworkssync.common.CommonSortOptions
import com.welvavex.data.sync.cityworkssync.common.SortConfigData
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

class WorkOrderSortConfig {
    companion object {
        /**
         * The options keep this order: four shared options, then alphanumeric sorts on facilityId
         * and levelId. Those two keys match the filter column keys.
         */
        val config = SortConfigData(listOf(
            CommonSortOptions.projectedStartDate,
            CommonSortOptions.status,
            CommonSortOptions.priority,
            CommonSortOptions.distance,
            CommonSortOptions.alphanumericSort("facilityId" , text(SharedRes.strings.facility_id )),
            CommonSortOptions.alphanumericSort("levelId" , text(SharedRes.strings.level_id )),
                ),

        )
    }
}
