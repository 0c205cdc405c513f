/*
 * Supplies fixed quick-action JSON whose labels are localized strings: one detail action, two
 * context actions and one list action.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object QuickActions3DModelConfig {

    /**
     * The text() calls run when the object is first initialized, so each label stays whatever
     * text() returned then, and sortOrder restarts at 1 in every array.
     */
    val config = """
            {
              "detailActions": [
                    {
                        "action": "${text(SharedRes.strings.three_d_model)}",
                        "sortOrder": 1
                    }
                ],
                "domainItemContextActions": [
                    {
                        "action": "${text(SharedRes.strings.three_d_model)}",
                        "sortOrder": 1
                    },
                    {
                        "action": "${text(SharedRes.strings.open_bcf_topic_in_web)}",
                        "sortOrder": 2
                    }
                 ],
                "listActions": [
                    {
                        "action": "${text(SharedRes.strings.three_d_model)}",
                        "sortOrder": 1
                    }
                ]
            }
            """.trimIndent()
}
