/*
 * Builds a JSON text that sets which quick actions appear, and in what order, in three places: the
 * detail view, the context menu of a domain item, and the list. Each entry pairs a localized
 * action label with a sortOrder that starts at 1 in each list. The labels come from the same
 * string resources as the QuickActionItems display names, for example sync for MANUAL_SYNC.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object QuickActionsCaseTaskDomainItemConfig {
    /**
     * The labels are interpolated when the object is first accessed, and the resulting string is
     * kept from then on. trimIndent strips the shared leading indentation and ignores blank lines
     * when measuring it. The list actions leave out map and attach, and the context actions use
     * zoom where the detail view uses map.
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
