/*
 * Holds a JSON document that lists the quick actions for a child domain item in two groups,
 * detailActions and domainItemContextActions. Each entry pairs a label from text with a sortOrder
 * that counts up from 1 within its group. Unlike QuickActionsDomainItemConfig, it has no attach,
 * sync or discard-draft actions and no listActions group.
 */
package com.welvavex.data.sync.unitysync.config

import com.welvavex.shared.resources.SharedRes.strings
import com.welvavex.shared.resources.text

object QuickActionsChildDomainItemConfig {
    /**
     * The value is built once, when the object is first accessed. Each label stays whatever text
     * returned at that moment.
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
                        "action": "${text(strings.locate)}",
                        "sortOrder": 3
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
                        "action": "${text(strings.locate)}",
                        "sortOrder": 3
                    }
                ]
            }
            """.trimIndent()
}
