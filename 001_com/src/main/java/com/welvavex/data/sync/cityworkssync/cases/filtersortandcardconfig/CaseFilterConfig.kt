/*
 * Holds the case filter setup as a JSON string naming caseStatusId, caseTypeId and dateCreated as
 * filterable columns.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object CaseFilterConfig {

    /**
     * A newline is appended after trimIndent, so the text ends in a line break.
     */
    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
            {
              "columnName": "caseStatusId"
            },
             {
              "columnName": "caseTypeId"
            },
            {
              "columnName": "dateCreated"
            }
         ]
        }
    """.trimIndent() + "\n"
}
