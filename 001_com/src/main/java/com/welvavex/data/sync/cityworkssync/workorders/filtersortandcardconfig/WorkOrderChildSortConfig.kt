/*
 * Sort JSON for child work orders, offering two columns, displayName and displayType, each paired
 * with a label and with no direction descriptions.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

object WorkOrderChildSortConfig {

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
