/*
 * Holds a filter setup for case child records as a JSON string whose filterableAttributes array is
 * empty.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object CaseChildFilterConfig {

    val config = """
        {
          "inToolbar": 3,
          "filterableAttributes": [
          ]
        }
    """.trimIndent()
}
