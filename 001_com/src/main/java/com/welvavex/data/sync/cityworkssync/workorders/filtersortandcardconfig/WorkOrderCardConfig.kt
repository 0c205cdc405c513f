/*
 * Fixed JSON layout for a work order card, holding avatar and map flags, five badges, a title, a
 * subtitle, two rows and an empty footer. Each entry pairs a rendering "key" with optional field
 * "values".
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

/**
 * Single shared instance, so config is built once when the object is first used.
 */
object WorkOrderCardConfig {

    /**
     * Raw string, so the JSON quotes need no escaping, but a dollar sign before a name would
     * become a Kotlin template. trimIndent strips the shared indent. Priority badge colours are
     * keyed only by "1" to "7", so any other value has no entry in either map. The start date
     * value joins a quoted label to the projStartDate field.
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
