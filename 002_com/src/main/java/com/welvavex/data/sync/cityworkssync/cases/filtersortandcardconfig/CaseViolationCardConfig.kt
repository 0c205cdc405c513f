/*
 * Keeps the violation card layout as one fixed JSON string, shaped like the case card but with one
 * badge, violationDesc as title and violationId as subtitle.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

object CaseViolationCardConfig {
    /**
     * Each of the four rows joins a quoted label to one field with +, as in 'Issued By:
     * '+issuedBy; only the issued-date row uses the date key.
     */
    val config: String = """{
  "showAvatar": true,
  "showViewOnMap" : true,
  "badges": [
    {
      "key": "single_field_classification_short_code"
    }
  ],
  "title": [
    {
      "values": [
        "violationDesc"
      ],
      "key": "single_field"
    }
  ],
  "subtitle": [
    {
      "values": [
        "violationId"
      ],
      "key": "single_field"
    }
  ],
  "rows": [
    [
      {
        "values": [
         "'Case: '+caseTypeId"
        ],
        "key": "single_field"
      }
    ],
    [
      {
        "values": [
          "'Case ID: '+caseNumber"
        ],
        "key": "single_field"
      }
    ],
    [
      {
        "values": [
         "'Issued Date: '+dateIssued"
        ],
        "key": "single_field_date"
      }
    ],
    [
      {
        "values": [
         "'Issued By: '+issuedBy"
        ],
        "key": "single_field"
      }
    ]
 ],
  "footer" : []
}"""
}
