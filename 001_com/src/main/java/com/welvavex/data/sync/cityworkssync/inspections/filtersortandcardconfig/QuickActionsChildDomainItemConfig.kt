/*
 * Supplies fixed quick-action JSON with localized labels filled in by text() when the object is
 * first initialized, split into detailActions, domainItemContextActions and listActions, with each
 * entry carrying a sortOrder.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object QuickActionsChildDomainItemConfig{
    /**
     * Has four entries in every array and no sync, attach or discard_local_draft action anywhere,
     * and each sortOrder is the entry's 1-based position. listActions starts with
     * view_asset_details, which pushes directions to 2, locate to 3 and open_in_web_app to 4,
     * while domainItemContextActions leads with zoom where detailActions leads with map. The
     * trailing spaces after one context entry and the blank line in listActions are only
     * whitespace to a JSON parser. Inserting an entry means renumbering the ones after it.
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
                        "action": "${text(SharedRes.strings.locate)}",
                        "sortOrder": 3
                    },
                    {
                        "action": "${text(SharedRes.strings.open_in_web_app)}",
                        "sortOrder": 4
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
                        "action": "${text(SharedRes.strings.locate)}",
                        "sortOrder": 3
                    },           
                    {
                        "action": "${text(SharedRes.strings.open_in_web_app)}",
                        "sortOrder": 4
                    }
                ],
                "listActions": [
                    {
                        "action": "${text(SharedRes.strings.view_asset_details)}",
                        "sortOrder": 1
                    },
                
                    {
                        "action": "${text(SharedRes.strings.directions)}",
                        "sortOrder": 2
                    },
                    {
                        "action": "${text(SharedRes.strings.locate)}",
                        "sortOrder": 3
                    },
                    {
                        "action": "${text(SharedRes.strings.open_in_web_app)}",
                        "sortOrder": 4
                    }
                ]
            }
            """.trimIndent()
}
