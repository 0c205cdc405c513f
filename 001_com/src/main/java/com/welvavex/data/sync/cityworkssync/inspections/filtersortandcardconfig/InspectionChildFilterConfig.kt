/*
 * Holds the filter JSON for inspection child lists, with inToolbar set to 3 and no filterable
 * attributes.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object InspectionChildFilterConfig {
    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
          ]
        }
    """.trimIndent()
}
