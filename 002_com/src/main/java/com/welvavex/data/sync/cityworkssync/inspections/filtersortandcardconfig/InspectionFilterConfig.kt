/*
 * Holds fixed JSON text listing the four columns offered for filtering inspections: status,
 * priority, template and projected start date.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object InspectionFilterConfig {
    val config = """{
  "inToolbar": 3,
  "filterableAttributes": [
    {
      "columnName": "work_order_status"
    },
    {
      "columnName": "priority"
    },
    {
      "columnName": "inspectionTemplate"
    },
    {
      "columnName": "prjStartDate"
    }
  ]
}"""
}
