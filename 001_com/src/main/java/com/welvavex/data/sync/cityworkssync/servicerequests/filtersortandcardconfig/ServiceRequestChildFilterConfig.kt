/*
 * Filter setup for child items: inToolbar 3, no filterable attributes.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

internal object ServiceRequestChildFilterConfig {
    val config = """
{
  "inToolbar": 3,
  "filterableAttributes": [
  ]
}""".trimIndent()
}
