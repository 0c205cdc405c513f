/*
 * Filter JSON for child work orders, with a toolbar setting and no filterable attributes.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

object WorkOrderChildFilterConfig {

    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
          ]
        }
    """.trimIndent()

}
