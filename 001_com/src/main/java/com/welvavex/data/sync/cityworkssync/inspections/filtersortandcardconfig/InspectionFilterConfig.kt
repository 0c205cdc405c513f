/*
 * Supplies the filter JSON for the inspection list over four columns: status, priority,
 * inspectionTemplate and prjStartDate. Each of these also appears on InspectionCardConfig's card.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object InspectionFilterConfig {
    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
            {
              "columnName": "status"
            },
            {
              "columnName": "priority"
            },
            {
              "columnName": "inspectionTemplate"
            },
            {
              "columnName": "prjStartDate"
            }
          ]
        }
    """.trimIndent()
}
