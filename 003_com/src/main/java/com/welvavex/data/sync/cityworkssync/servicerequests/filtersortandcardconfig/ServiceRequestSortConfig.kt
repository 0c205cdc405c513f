/*
 * Holds one SortConfigData for Service Requests: three shared options from CommonSortOptions, then
 * alphanumeric sorts on facility_Id and level_Id.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

import com.welvavex.data.sync.cityworkssync.common.CommonSortOptions
import com.welvavex.data.sync.cityworkssync.common.SortConfigData
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * This class defines the sorting configuration for Service Requests.
 */
internal class ServiceRequestSortConfig {
    companion object {
        /**
         * Built once with the companion object. Its column names match the facility_Id and
         * level_Id keys used by ServiceRequestFilterConfig.
         */
        val config = SortConfigData(
            listOf(
                CommonSortOptions.status,
                CommonSortOptions.priority,
                CommonSortOptions.distance,
                CommonSortOptions.alphanumericSort(columnName = "facility_Id", displayName = text(SharedRes.strings.facility_id)),
                CommonSortOptions.alphanumericSort(columnName = "level_Id", displayName = text(SharedRes.strings.level_id)),
            ),
        )
    }
}
