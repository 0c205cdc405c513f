/*
 * Supplies a fixed JSON layout for an activity card: badge entries, a title with two fallback
 * texts, a subtitle and two single-entry rows, each entry naming a render key and the fields it
 * reads. The text lives in a companion object, so one string is shared by all callers, and
 * trimIndent strips the common leading whitespace before it is parsed.
 */
package com.welvavex.data.repository.ebuilder.workflows

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
class ActivityCardConfig {
    companion object{
        /**
         * Some values join several field names with pipes, and the due-date row puts a quoted
         * literal and a plus sign before its field names; the parser decides how these are read.
         */
        val config = """
            {
              "badges": [
                {
                  "key": "single_field_classification_short_code"
                },
                {
                  "values": [
                    "Status"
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
                    "Subject"
                  ],
                  "key": "single_field",
                  "fallbackText": "No Subject",
                  "alternateFallbackText": "Title generated after sync"
                }
              ],
              "subtitle": [
                {
                  "values": [
                    "displayName|ProcessDocument|FormDocument|internalId"
                  ],
                  "key": "single_field"
                }
              ],
              "rows": [
                [
                  {
                    "values": [
                      "CurrentStep"
                    ],
                    "key": "single_field"
                  }
                ],
                [
                  {
                    "values": [
                      "'Due Date: '+projectedEndDate|DueDate|DateDue"
                    ],
                    "key": "single_field_date"
                  }
                ]
              ]
            }
        """.trimIndent()
    }
}
