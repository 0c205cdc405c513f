/*
 * Holds fixed JSON naming the two columns a service request list can be sorted on, status and
 * priority, each with a display name and a label for each sort direction.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

object ServiceRequestSortConfig {
    val config = """
        {
          "sortableAttributes": [
            {
              "columnName": "work_order_status",
              "displayName": "Status",
              "descendingDescription": "Z to A",
              "ascendingDescription": "A to Z"
            },
            {
              "columnName": "priority",
              "displayName": "Priority",
              "descendingDescription": "High to Low",
              "ascendingDescription": "Low to High"
            }
          ]
        }
    """.trimIndent()
}
