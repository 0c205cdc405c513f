/*
 * Lists the column names an activity list may be filtered on, as one JSON string held by a
 * singleton object and trimmed of indentation.
 */
package com.welvavex.data.repository.ebuilder.workflows

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object ActivityFilterConfig {
    val config = """
        {
          "filterableAttributes": [
            {
              "columnName": "work_order_status"
            },
            {
              "columnName": "projectedEndDate"
            }, 
            {
              "columnName": "searchIn"
            }
          ]
        }
    """.trimIndent()
}
