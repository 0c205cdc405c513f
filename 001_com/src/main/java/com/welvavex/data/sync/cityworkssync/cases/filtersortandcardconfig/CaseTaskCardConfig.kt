/*
 * Holds a card layout for case task records as one JSON string, built once on first use of the
 * object. It has the same shape as the case card, with task fields in badges, title and subtitle,
 * and four rows.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@Suppress("CyclomaticComplexMethod", "LongMethod")
@StabilityInferred(parameters = 1)
object CaseTaskCardConfig {

    /**
     * Each row value joins a quoted label to a field name with +, as in 'Target Start:
     * '+targetStartDate. The two date rows use the single_field_date key, while the case rows use
     * single_field. The blank line inside rows is only whitespace and leaves the JSON unchanged.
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
              "values": [
                 "result"
              ],
              "key": "single_field"
            }
          ],
          "title": [
            {
              "values": [
                "taskDesc"
              ],
              "key": "single_field"
            }
          ],
          "subtitle": [
            {
              "values": [
                "taskCode"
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
                 "'Target Start: '+targetStartDate"
                ],
                "key": "single_field_date"
              }
            ],
            [
              {
                "values": [
                 "'Target End: '+targetEndDate"
                ],
                "key": "single_field_date"
              }
            ]
            
         ],
          "footer" : []
        }
    """.trimIndent()
}
