/*
 * Keeps the case card layout as one fixed JSON string with avatar and map flags, badge, title and
 * subtitle lists, row lists and an empty footer.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

object CaseCardConfig {
    /**
     * Entries pair a "key" with optional field names; two of three badges omit "values", and the
     * last row joins a quoted label to dateCreated with +.
     */
    val config: String = """{
  "showAvatar": true,
  "showViewOnMap" : true,
  "badges": [
    {
      "key": "single_field_classification_short_code"
    },
    {
      "values": [
         "caseStatusId"
      ],
      "key": "single_field"
    }, 
    {
        "key": "single_field_in_my_court"
    }
  ],
  "title": [
    {
      "values": [
        "caseTypeId"
      ],
      "key": "single_field"
    }
  ],
  "subtitle": [
    {
      "values": [
        "caseNumber"
      ],
      "key": "single_field"
    }
  ],
  "rows": [
    [
      {
        "values": [
         "caseName"
        ],
        "key": "single_field"
      }
    ],
    [
      {
        "values": [
          "location"
        ],
        "key": "single_field"
      }
    ],
    [
      {
        "values": [
         "'Date Created: '+dateCreated"
        ],
        "key": "single_field_date"
      }
    ]
 ],
  "footer" : []
}"""
}
