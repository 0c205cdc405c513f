/*
 * Sort options for child items as JSON: the displayName and displayType columns, each with a label
 * shown to users.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

internal object ServiceRequestChildSortConfig {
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
