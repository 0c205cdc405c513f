/*
 * Holds a card layout for case violation records as one JSON string, built once on first use of
 * the object. Badges use resultCode, the title uses violationDesc and the subtitle uses
 * violationType.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import androidx.compose.runtime.internal.StabilityInferred

@Suppress("CyclomaticComplexMethod", "LongMethod")
@StabilityInferred(parameters = 1)
object CaseViolationCardConfig {

    /**
     * The four rows each hold one labelled value. Only the Issued Date row uses single_field_date,
     * so the Issued By row keeps single_field even though both read issue fields. As in the other
     * cards, footer is an empty array and the first badge has a key but no values.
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
                 "resultCode"
              ],
              "key": "single_field"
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
                "violationType"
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
        }
    """.trimIndent()
}
