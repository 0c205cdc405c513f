/*
 * Holds the case violation filter setup as a JSON string naming caseTypeId, dateIssued, issuedBy
 * and completedBy as filterable columns.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object CaseViolationFilterConfig {

    /**
     * With the closing quotes on the brace line, trimIndent still ends the text at }.
     */
    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
            {
              "columnName": "caseTypeId"
            },
            {
              "columnName": "dateIssued"
            },
            {
              "columnName": "issuedBy"
            },
            {
              "columnName": "completedBy"
            }
          ]
        }""".trimIndent()
}
