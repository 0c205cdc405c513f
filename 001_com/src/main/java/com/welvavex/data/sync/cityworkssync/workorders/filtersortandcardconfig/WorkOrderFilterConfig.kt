/*
 * Work order filter JSON listing four filterable columns: status, priority, workOrderType and
 * projStartDate. These are the same field names used by the card badges, title and rows.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

object WorkOrderFilterConfig {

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
              "columnName": "workOrderType"
            },
            {
              "columnName": "projStartDate"
            }
          ]
        }
    """.trimIndent()

}
