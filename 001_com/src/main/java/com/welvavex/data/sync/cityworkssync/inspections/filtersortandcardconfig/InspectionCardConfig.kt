/*
 * Supplies the card layout JSON for inspection items: avatar and view-on-map enabled, five badges,
 * inspectionTemplate as title, inspectionId as subtitle, two single-cell rows for location and
 * start date, and an empty footer.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object InspectionCardConfig {
    /**
     * In the priority badge, values 1 and 2 share one background, 3 and 4 share another with a
     * different foreground, and 5 to 7 share a third; other priority values have no entry. Three
     * badges give only a key and no values list, unlike the priority and status badges. The date
     * row's value joins a quoted literal with prjStartDate under the single_field_date key.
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
                "inspectionTemplate"
              ],
              "key": "single_field"
            }
          ],
          "subtitle": [
            {
              "values": [
                "inspectionId"
              ],
              "key": "single_field"
            }
          ],
          "rows": [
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
                  "'Start Date: '+prjStartDate"
                ],
                "key": "single_field_date"
              }
            ]
          ],
          "footer" : []
        }
    """.trimIndent()
}
