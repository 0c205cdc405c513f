/*
 * Lists, as a fixed JSON string, the five violation columns offered for filtering, from caseTypeId
 * to completedBy, with inToolbar set to 3.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

object CaseViolationFilterConfig {
    val config: String = """{
  "inToolbar": 3,
  "filterableAttributes": [
    {
      "columnName": "caseTypeId"
    },
    {
      "columnName": "violationId"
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
}"""
}
