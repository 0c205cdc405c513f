/*
 * Supplies a fixed JSON text that lays out a service request card: flags for an avatar and a map
 * link, a list of badges, a title, a subtitle, two rows and an empty footer. Each entry pairs a
 * "key" with an optional "values" list naming fields such as priority or requestId, so the text
 * has to stay valid JSON for whatever reads config.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

object ServiceRequestCardConfig {
    /**
     * trimIndent removes the shared leading indentation, so the string starts at the opening
     * brace. The priority badge gives values 1 and 2, 3 and 4, and 5 through 7 three shared
     * background colours. A priority outside 1 to 7 has no entry in either colour map. The date
     * row value is a quoted literal joined by + to prjCompleteDate.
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
        }
    """.trimIndent()
}
