/*
 * Supplies a fixed JSON string of quick actions with localized labels in three arrays,
 * detailActions, domainItemContextActions and listActions, where each entry pairs an action label
 * with a sortOrder. The labels are read through text() once, when the object is first initialized,
 * and then stay part of the string.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object QuickActionsCaseAndCaseTaskDomainItemConfig {
    /**
     * Holds seven detail actions, three context actions and five list actions. Each sortOrder is
     * written by hand and equals the 1-based position in its array, so inserting an entry means
     * renumbering the ones after it; for example, locate is 5 in detailActions but 3 in
     * listActions. Compared with QuickActionsDomainItemConfig, create_related_activity is absent
     * from all three arrays. The blank line inside listActions is only whitespace to a JSON
     * parser, and trimIndent drops the blank last line.
     */
    val config = """
            {
                "detailActions": [
                    {
                        "action": "${text(SharedRes.strings.map)}",
                        "sortOrder": 1
                    },
                    {
                        "action": "${text(SharedRes.strings.directions)}",
                        "sortOrder": 2
                    },
                    {
                        "action": "${text(SharedRes.strings.attach)}",
                        "sortOrder": 3
                    },
                    {
                        "action": "${text(SharedRes.strings.sync)}",
                        "sortOrder": 4
                    },
                    {
                        "action": "${text(SharedRes.strings.locate)}",
                        "sortOrder": 5
                    },
                    {
                        "action": "${text(SharedRes.strings.open_in_web_app)}",
                        "sortOrder": 6
                    },
                    {
                        "action": "${text(SharedRes.strings.discard_local_draft)}",
                        "sortOrder": 7
                    }
                ],
                "domainItemContextActions": [
                    {
                        "action": "${text(SharedRes.strings.zoom)}",
                        "sortOrder": 1
                    },
                    {
                        "action": "${text(SharedRes.strings.directions)}",
                        "sortOrder": 2
                    },
                    {
                        "action": "${text(SharedRes.strings.attach)}",
                        "sortOrder": 3
                    }
                ],
                "listActions": [
                    {
                        "action": "${text(SharedRes.strings.directions)}",
                        "sortOrder": 1
                    },
                
                    {
                        "action": "${text(SharedRes.strings.sync)}",
                        "sortOrder": 2
                    },
                    {
                        "action": "${text(SharedRes.strings.locate)}",
                        "sortOrder": 3
                    },
                    {
                        "action": "${text(SharedRes.strings.open_in_web_app)}",
                        "sortOrder": 4
                    },
                    {
                        "action": "${text(SharedRes.strings.discard_local_draft)}",
                        "sortOrder": 5
                    }
                ]
            }
              """.trimIndent()
}
