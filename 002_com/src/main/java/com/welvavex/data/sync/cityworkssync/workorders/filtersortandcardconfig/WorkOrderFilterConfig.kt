/*
 * Keeps a fixed JSON filter setup for work orders that names four filterable columns, with
 * inToolbar set to 3.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

object WorkOrderFilterConfig {
    val config : String = """
{
  "inToolbar": 3,
  "filterableAttributes": [
    {
      "columnName": "work_order_status"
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
