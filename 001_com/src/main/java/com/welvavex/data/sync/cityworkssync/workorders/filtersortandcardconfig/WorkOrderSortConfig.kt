/*
 * Work order sort JSON offering three columns, each with a display name and labels for descending
 * and ascending order.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

object WorkOrderSortConfig {

    /**
     * Column names repeat those in the filter and card configs, so renaming a field means editing
     * each string. trimIndent leaves the JSON with no indent at its outer level.
     */
    val config = """
        {
          "sortableAttributes": [
            {
              "columnName": "projStartDate",
              "displayName": "Projected Start Date/Time",
              "descendingDescription": "Most Recent First",
              "ascendingDescription": "Most Recent Last"
            },
            {
              "columnName": "status",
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
