/*
 * Gives the JSON layout for a comment card: a privacy badge, the author as title, the date as
 * subtitle, the comment text as its single row and the actions field rendered as footer
 * attachments. The string is shared through the companion object, and showViewOnMap is set to
 * false.
 */
package com.welvavex.data.repository.ebuilder.workflows

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
class CommentCardConfig {
    companion object {
        /**
         * The badge maps are keyed by the strings true and false, and colors are written as
         * #AARRGGBB, the ff prefix giving full opacity; a private comment thus reads Private in
         * #ff252a2e on #ffcbcdd6, a public one Public in white on #ff252a2e.
         */
        val config = """
            {
              "showViewOnMap": false,
              "badges": [
                {
                  "values": [
                    "comment_isPrivate"
                  ],
                  "key": "single_field",
                  "valueMap": {
                    "true": "Private",
                    "false": "Public"
                  },
                  "foregroundColorMap": {
                    "true": "#ff252a2e",
                    "false": "#ffffffff"
                  },
                  "backgroundColorMap": {
                    "true": "#ffcbcdd6",
                    "false": "#ff252a2e"
                  }
                }
              ],
              "title": [
                {
                  "values": [
                    "comment_username"
                  ],
                  "key": "single_field"
                }
              ],
              "subtitle": [
                {
                  "values": [
                    "comment_date"
                  ],
                  "key": "single_field_date"
                }
              ],
              "rows": [[
                {
                  "values": [
                    "comment_text"
                  ],
                  "key": "single_field"
                }
              ]], 
              "footer" : [
              { 
               "values": [
                    "actions"
                  ],
                  "key": "single_field_attachments"
              }
             ]
            }
        """.trimIndent()
    }
}
