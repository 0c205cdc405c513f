/*
 * Supplies the sort JSON for inspection child lists over displayName and displayType, the two
 * columns the GIS child card shows as title and subtitle.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object InspectionChildSortConfig {
    val config = """
        {
          "sortableAttributes": [
            {
              "columnName": "displayName",
              "displayName": "Display Name"
            },
            {
              "columnName": "displayType",
              "displayName": "Display Type"
            }
          ]
        }
    """.trimIndent()
}
