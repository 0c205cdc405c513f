/*
 * Supplies a fixed JSON string of quick actions, the largest set among these configs, with each
 * label taken from text() when the object is first initialized and placed in detailActions,
 * domainItemContextActions or listActions together with a sortOrder.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Matches QuickActionsCaseAndCaseTaskDomainItemConfig except that create_related_activity is added
 * to all three arrays, shifting the entries after it up by one.
 */
object QuickActionsDomainItemConfig{

    /**
     * Holds eight detail actions, four context actions and six list actions. Each sortOrder is
     * written by hand as the 1-based position: create_related_activity sits at 5 in detailActions,
     * after sync at 4, so locate becomes 6, open_in_web_app 7 and discard_local_draft 8; in
     * listActions it sits at 3, which moves locate to 4. Inserting or removing an entry means
     * renumbering every later entry in that array so the orders stay consecutive. trimIndent
     * strips the common indent and drops the whitespace-only last line before the closing quotes.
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
                        "action": "${text(SharedRes.strings.create_related_activity)}",
                        "sortOrder": 5
                    },
                    {
                        "action": "${text(SharedRes.strings.locate)}",
                        "sortOrder": 6
                    },
                    {
                        "action": "${text(SharedRes.strings.open_in_web_app)}",
                        "sortOrder": 7
                    },
                    {
                        "action": "${text(SharedRes.strings.discard_local_draft)}",
                        "sortOrder": 8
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
                    },
                    {
                        "action": "${text(SharedRes.strings.create_related_activity)}",
                        "sortOrder": 4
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
                        "action": "${text(SharedRes.strings.create_related_activity)}",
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
                ]
            }
              """.trimIndent()
}
