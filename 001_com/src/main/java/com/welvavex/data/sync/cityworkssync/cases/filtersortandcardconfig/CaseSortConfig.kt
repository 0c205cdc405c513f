/*
 * Holds the case sort setup as a JSON string with one sortable column, dateCreated, and the labels
 * for its descending and ascending order.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@Suppress("CyclomaticComplexMethod", "LongMethod")
@StabilityInferred(parameters = 1)
object CaseSortConfig {

    val config = """
        {
          "sortableAttributes": [
           {
              "columnName": "dateCreated",
              "displayName": "Start Date/Time",
              "descendingDescription": "Most Recent First",
              "ascendingDescription": "Most Recent Last"
            }
          ]
        }
    """.trimIndent()
}
