/*
 * Supplies a fixed JSON string of quick actions whose labels come from text() at object
 * initialization, grouped into detailActions, domainItemContextActions and listActions with a
 * sortOrder for each entry.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Unlike QuickActionsCaseAndCaseTaskDomainItemConfig, it offers no attach action in any array, and
 * its listActions array holds the same five entries in the same order.
 */
object QuickActionsCaseViolationDomainItemConfig{
    /**
     * Holds six detail actions, two context actions and five list actions. Each sortOrder is set
     * by hand to the entry's 1-based position, so sync is 3 here in detailActions because attach
     * is missing, while it is 4 in the case and case task config. Adding or removing an entry
     * means renumbering the ones after it so the orders stay consecutive.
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
                        "action": "${text(SharedRes.strings.sync)}",
                        "sortOrder": 3
                    },
                    {
                        "action": "${text(SharedRes.strings.locate)}",
                        "sortOrder": 4
                    },
                    {
                        "action": "${text(SharedRes.strings.open_in_web_app)}",
                        "sortOrder": 5
                    },
                    {
                        "action": "${text(SharedRes.strings.discard_local_draft)}",
                        "sortOrder": 6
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
