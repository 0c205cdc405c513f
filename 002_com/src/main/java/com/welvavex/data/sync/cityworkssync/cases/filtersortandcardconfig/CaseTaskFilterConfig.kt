/*
 * Lists, as a fixed JSON string, the four case task columns offered for filtering, with inToolbar
 * set to 3.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

object CaseTaskFilterConfig {
    val config: String = """{
  "inToolbar": 3,
  "filterableAttributes": [
    {
      "columnName": "caseTypeId"
    },
    {
      "columnName": "taskId"
    },
    {
      "columnName": "targetStartDate"
    },
    {
      "columnName": "targetEndDate"
    }
 ]
}
"""
}
