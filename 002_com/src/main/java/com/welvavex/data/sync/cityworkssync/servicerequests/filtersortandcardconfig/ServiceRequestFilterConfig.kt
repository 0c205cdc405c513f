/*
 * Holds fixed JSON that lists four filterable columns (status, priority, type and projected
 * completion date) with an inToolbar count of 3, kept as a trimmed raw string.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

object ServiceRequestFilterConfig {
    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
            {
              "columnName": "work_order_status"
            },
            {
              "columnName": "priority"
            },
            {
              "columnName": "workOrderType"
            },
            {
              "columnName": "prjCompleteDate"
            }
          ]
        }
    """.trimIndent()
}
