/*
 * Describes, as JSON held in a singleton, the columns an activity list can be sorted by, each with
 * a display label and wording for both sort directions.
 */
package com.welvavex.data.repository.ebuilder.workflows

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object ActivitySortConfig {
    /**
     * Descriptions are keyed by direction, so creationDate shows Most Recent First when sorted
     * descending and Most Recent Last when ascending.
     */
    val config = """
        {
          "sortableAttributes": [
            {
              "columnName": "creationDate",
              "displayName": "Date Created",
              "descendingDescription": "Most Recent First",
              "ascendingDescription": "Most Recent Last"
            },
            {
              "columnName": "work_order_status",
              "displayName": "Status",
              "descendingDescription": "A to Z",
              "ascendingDescription": "Z to A"
            },
            {
              "columnName": "projectedEndDate",
              "displayName": "Due Date",
              "descendingDescription": "Most Recent First",
              "ascendingDescription": "Most Recent Last"
            }
          ]
        }
    """.trimIndent()
}
