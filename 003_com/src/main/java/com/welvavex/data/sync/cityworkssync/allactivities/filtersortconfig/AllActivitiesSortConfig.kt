/*
 * Supplies the sort options for the combined activities form: status, priority, recent and
 * distance by default, or only recent and distance when permit classifications are present.
 */
package com.welvavex.data.sync.cityworkssync.allactivities.filtersortconfig

import com.welvavex.data.sync.cityworkssync.common.CommonSortOptions
import com.welvavex.data.sync.cityworkssync.common.SortConfigData

class AllActivitiesSortConfig {
    companion object {
         val config = SortConfigData(
            sortableAttributes = listOf(
                CommonSortOptions.status,
                CommonSortOptions.priority,
                CommonSortOptions.recent, CommonSortOptions.distance
            )
        )

         val generalConfig = SortConfigData(
            sortableAttributes = listOf(
                CommonSortOptions.recent, CommonSortOptions.distance
            )
        )

        /**
         * The caller passes true when any CWC classification is among the selected ones.
         */
        fun getSortConfig(hasPermitClassifications: Boolean): SortConfigData {
            return if (hasPermitClassifications) generalConfig else config
        }
    }

}
