/*
 * Holds a card layout for case records as one JSON string, built once when the object is first
 * used. Nothing here parses it, so the code that reads it decides how badges, title, subtitle,
 * rows and footer are shown.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@Suppress("CyclomaticComplexMethod", "LongMethod")
@StabilityInferred(parameters = 1)
object CaseCardConfig {

    /**
     * trimIndent strips the blank first and last lines and the shared margin, so the text begins
     * with { and ends with } with no trailing newline. Rows nest one array per row, and the first
     * badge carries a key but no values.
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
                 "caseStatusId"
              ],
              "key": "single_field"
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
        }
    """.trimIndent()
}
