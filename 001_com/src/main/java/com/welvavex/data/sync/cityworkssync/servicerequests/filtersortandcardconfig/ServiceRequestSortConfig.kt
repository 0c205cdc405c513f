/*
 * Sort options for service requests as JSON: status and priority, each with a display name plus
 * the labels shown for descending and ascending order.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

internal object ServiceRequestSortConfig {
    val config = """
{
  "sortableAttributes": [
    {
      "columnName": "status",
      "displayName": "Status",
      "descendingDescription": "Z to A",
      "ascendingDescription": "A to Z"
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
