/*
 * Filter setup for service requests as JSON: inToolbar 3 and four filterable columns, status,
 * priority, workOrderType and prjCompleteDate.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

internal object ServiceRequestFilterConfig {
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
      "columnName": "prjCompleteDate"
    }
  ]
}
    """.trimIndent()
}
