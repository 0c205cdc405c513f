/*
 * Holds the quick-action menu for a GIS query asset as JSON text. The detail and domain-item
 * context action lists are empty. Only the list actions are filled: five localized labels ordered
 * by sortOrder from 1 to 5.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object QuickActionsGisQueryAssetConfig {
    /**
     * Built once, when the object is first used, so each label comes from text() at that moment;
     * trimIndent strips the shared leading indentation from every line.
     */
    val config: String = """
            {
                "detailActions": [
                   
                ],
                "domainItemContextActions": [
                    
                ],
                "listActions": [
                    {
                        "action": "${text(SharedRes.strings.create_activity)}",
                        "sortOrder": 1
                    },
                
                    {
                        "action": "${text(SharedRes.strings.view_asset_details)}",
                        "sortOrder": 2
                    },
                    {
                        "action": "${text(SharedRes.strings.directions)}",
                        "sortOrder": 3
                    },
                    {
                        "action": "${text(SharedRes.strings.locate)}",
                        "sortOrder": 4
                    },
                    {
                        "action": "${text(SharedRes.strings.open_in_web_app)}",
                        "sortOrder": 5
                    }
                ]
            }
            """.trimIndent()
}
