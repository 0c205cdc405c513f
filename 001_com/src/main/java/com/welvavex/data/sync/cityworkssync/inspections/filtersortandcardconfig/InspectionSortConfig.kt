/*
 * Supplies the sort JSON for the inspection list over prjStartDate, status and priority. Each
 * entry pairs a column with its label and with the wording shown for descending and ascending
 * order.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object InspectionSortConfig {
    /**
     * These three columns are also filterable in InspectionFilterConfig, which adds
     * inspectionTemplate.
     */
    val config = """
        {
          "sortableAttributes": [
            {
              "columnName": "prjStartDate",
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
