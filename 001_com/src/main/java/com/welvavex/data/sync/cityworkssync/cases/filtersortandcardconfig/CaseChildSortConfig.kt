/*
 * Holds a JSON string listing two sortable columns for case child records, each pairing a
 * columnName with a displayName label.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object CaseChildSortConfig {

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
