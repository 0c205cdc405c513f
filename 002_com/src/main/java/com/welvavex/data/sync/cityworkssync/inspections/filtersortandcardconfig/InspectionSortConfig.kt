/*
 * Holds fixed JSON text listing the three sortable inspection columns, each with a display name
 * and labels for descending and ascending order.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object InspectionSortConfig {
    /**
     * Direction labels are plain text stored per column, so prjStartDate pairs descending with
     * "Most Recent First".
     */
    val config = """{
  "sortableAttributes": [
    {
      "columnName": "prjStartDate",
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
}"""
}
