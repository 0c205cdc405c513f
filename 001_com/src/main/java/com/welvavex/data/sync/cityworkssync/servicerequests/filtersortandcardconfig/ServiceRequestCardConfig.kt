/*
 * Supplies the card layout for a service request list item as JSON: flags for the avatar and view
 * on map, five badges, a workOrderType title, a requestId subtitle, two rows and an empty footer.
 * Entries keyed single_field or single_field_date list the columns they read under values.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

internal object ServiceRequestCardConfig {
    /**
     * trimIndent drops only the leading newline here, and strips no indentation because the braces
     * sit at column zero. In the priority badge, keys 1 and 2, keys 3 and 4, and keys 5 to 7 each
     * share the same color pair.
     */
    val config = """
{
  "showAvatar": true,
  "showViewOnMap" : true,
  "badges": [
    {
      "key": "single_field_classification_short_code"
    },
    {
      "key": "single_field_classification_link_type"
    },
    {
      "values": [
        "priority"
      ],
      "key": "single_field",
      "foregroundColorMap": {
        "1": "#ffffffff",
        "2": "#ffffffff",
        "3": "#ff252a2e",
        "4": "#ff252a2e",
        "5": "#ffffffff",
        "6": "#ffffffff",
        "7": "#ffffffff"
      },
      "backgroundColorMap": {
        "1": "#ffda212c",
        "2": "#ffda212c",
        "3": "#fffbad26",
        "4": "#fffbad26",
        "5": "#ff585c65",
        "6": "#ff585c65",
        "7": "#ff585c65"
      }
    },
    {
      "values": [
        "status"
      ],
      "key": "single_field"
    },
    {
      "key": "single_field_submit_to_employee_sid"
    }
  ],
  "title": [
    {
      "values": [
        "workOrderType"
      ],
      "key": "single_field"
    }
  ],
  "subtitle": [
    {
      "values": [
        "requestId"
      ],
      "key": "single_field"
    }
  ],
  "rows": [
    [
      {
        "values": [
          "probAddress"
        ],
        "key": "single_field"
      }
    ],
    [
      {
        "values": [
          "'Projected Complete: '+prjCompleteDate"
        ],
        "key": "single_field_date"
      }
    ]
  ],
  "footer" : []
}""".trimIndent()
}
