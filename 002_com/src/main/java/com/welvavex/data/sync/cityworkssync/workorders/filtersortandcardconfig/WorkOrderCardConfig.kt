/*
 * Holds a fixed JSON layout for a work order card as a raw string, with trimIndent stripping the
 * shared leading indentation. It turns on the avatar and the view-on-map action, and lists the
 * badges, a title taken from workOrderType, a subtitle from workOrderId, two rows and an empty
 * footer.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

object WorkOrderCardConfig {
    /**
     * Priority badge colors are keyed by the priority value as a string. Values 1 and 2 share one
     * background, 3 and 4 share another, and 5 through 7 share a third. Any other value has no
     * entry.
     */
    val config : String = """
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
        "work_order_status"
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
        "workOrderId"
      ],
      "key": "single_field"
    }
  ],
  "rows": [
    [
      {
        "values": [
          "woAddress"
        ],
        "key": "single_field"
      }
    ],
    [
      {
        "values": [
          "'Start Date: '+projStartDate"
        ],
        "key": "single_field_date"
      }
    ]
  ],
  "footer" : []
}
    """.trimIndent()
}
