/*
 * Holds the case task filter setup as a JSON string naming caseTypeId, targetStartDate and
 * targetEndDate as filterable columns, with a newline appended after trimIndent.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object CaseTaskFilterConfig {

    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
            {
              "columnName": "caseTypeId"
            },
            {
              "columnName": "targetStartDate"
            },
            {
              "columnName": "targetEndDate"
            }
         ]
        }
    """.trimIndent() + "\n"
}
