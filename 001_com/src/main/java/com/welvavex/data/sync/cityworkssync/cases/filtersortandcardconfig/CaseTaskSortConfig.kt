/*
 * Holds the case task sort setup as a JSON string with one sortable column, targetStartDate,
 * reusing the Start Date/Time label and the same order descriptions as the case sort.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@Suppress("CyclomaticComplexMethod", "LongMethod")
@StabilityInferred(parameters = 1)
object CaseTaskSortConfig {

    val config = """
        {
          "sortableAttributes": [
           {
              "columnName": "targetStartDate",
              "displayName": "Start Date/Time",
              "descendingDescription": "Most Recent First",
              "ascendingDescription": "Most Recent Last"
            }
          ]
        }
    """.trimIndent()
}
