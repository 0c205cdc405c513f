/*
 * Holds a JSON document that lists the quick actions for a domain item in three groups:
 * detailActions, domainItemContextActions and listActions. Each entry pairs a label from text with
 * a sortOrder that counts up from 1 within its own group. The same action can sit at different
 * positions in different groups: directions is 2 in the detail group and 1 in the list group.
 */
package com.welvavex.data.sync.unitysync.config

import com.welvavex.shared.resources.SharedRes.strings
import com.welvavex.shared.resources.text

object QuickActionsDomainItemConfig {
    /**
     * The value is evaluated once, on first access to the object, so its labels stay fixed to what
     * text returned then. trimIndent removes the indentation shared by the lines. The blank line
     * and trailing spaces inside the array are only whitespace between JSON values.
     */
    val config = """
            {
                "detailActions": [
                    {
                        "action": "${text(strings.map)}",
                        "sortOrder": 1
                    },
                    {
                        "action": "${text(strings.directions)}",
                        "sortOrder": 2
                    },
                    {
                        "action": "${text(strings.attach)}",
                        "sortOrder": 3
                    },
                    {
                        "action": "${text(strings.sync)}",
                        "sortOrder": 4
                    },                
                    {
                        "action": "${text(strings.locate)}",
                        "sortOrder": 5
                    },
                    {
                        "action": "${text(strings.discard_local_draft)}",
                        "sortOrder": 6
                    }
                ],
                "domainItemContextActions": [
                    {
                        "action": "${text(strings.zoom)}",
                        "sortOrder": 1
                    },
                    {
                        "action": "${text(strings.directions)}",
                        "sortOrder": 2
                    },
                    {
                        "action": "${text(strings.attach)}",
                        "sortOrder": 3
                    }
                ],
                "listActions": [
                    {
                        "action": "${text(strings.directions)}",
                        "sortOrder": 1
                    },
                
                    {
                        "action": "${text(strings.sync)}",
                        "sortOrder": 2
                    },
                    {
                        "action": "${text(strings.locate)}",
                        "sortOrder": 3
                    },                   
                    {
                        "action": "${text(strings.discard_local_draft)}",
                        "sortOrder": 4
                    }
                ]
            }
              """.trimIndent()
}
