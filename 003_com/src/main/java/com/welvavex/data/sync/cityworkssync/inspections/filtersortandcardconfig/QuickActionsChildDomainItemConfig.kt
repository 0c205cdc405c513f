package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Defines the quick actions configuration for child domain items of inspections.
 */
object QuickActionsChildDomainItemConfig {

    /**
     * Serialized QuickActionOptions JSON configuration.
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
                    },
                    {
                        "action": "${text(SharedRes.strings.remove_asset_from_domain_item)}",
                        "sortOrder": 5
                    }
                ]
            }
            """.trimIndent()
}
