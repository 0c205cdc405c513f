/*
 * Holds the case violation sort setup as a JSON string with one sortable column, dateIssued,
 * labelled Issued Date/Time with most-recent-first and most-recent-last descriptions.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@Suppress("CyclomaticComplexMethod", "LongMethod")
@StabilityInferred(parameters = 1)
object CaseViolationSortConfig {

    val config = """
        {
          "sortableAttributes": [
            {
              "columnName": "dateIssued",
              "displayName": "Issued Date/Time",
              "descendingDescription": "Most Recent First",
              "ascendingDescription": "Most Recent Last"
            }
          ]
        }""".trimIndent()
}
