/*
 * Keeps a fixed JSON sort setup for work orders with three sortable columns, each with a display
 * name and labels for descending and ascending order.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

object WorkOrderSortConfig {
    /**
     * These column names also appear in the filter setup.
     */
    val config : String = """
{
  "sortableAttributes": [
    {
      "columnName": "projStartDate",
      "displayName": "Projected Start Date/Time",
      "descendingDescription": "Most Recent First",
      "ascendingDescription": "Most Recent Last"
    },
    {
      "columnName": "work_order_status",
      "displayName": "Status",
      "descendingDescription": "A to Z",
      "ascendingDescription": "Z to A"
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
